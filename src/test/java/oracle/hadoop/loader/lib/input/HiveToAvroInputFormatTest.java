/*
 * Builds an embedded, Derby-backed Hive metastore once for the class. It holds an unpartitioned
 * items table, a sales table partitioned by region and yr, a view and an events table of timestamp
 * strings, each over comma-delimited text written into its storage location. Tests read these
 * through HiveToAvroInputFormat, in local jobs or by asking it for splits, and check the record
 * text, partition and row filtering, the errors for missing names and views, and a full load into
 * the database.
 */
package oracle.hadoop.loader.lib.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import oracle.hadoop.loader.OraLoaderTest;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.utils.HiveUtils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HiveToAvroInputFormat over text tables of an embedded metastore, in local jobs.
 */
public class HiveToAvroInputFormatTest
{
  @TempDir
  static File dir;

  /**
   * Opened in createTables and closed after all tests, it creates the database, tables and
   * partitions.
   */
  private static HiveMetaStoreClient client;

  /** @return a job configuration whose metastore settings come from a file, as -conf gives */
  private static Configuration conf() throws IOException
  {
    // The file lives in the class-wide temp dir, so the first call writes it and later calls reuse
    // it as is.
    File file = new File(dir, "hive-job.xml");
    if (!file.exists())
    {
      Configuration hive = new Configuration(false);
      // With create=true, embedded Derby makes the metastore database inside the temp dir on first
      // connect, and autoCreateAll builds its schema there.
      hive.set("javax.jdo.option.ConnectionURL",
               "jdbc:derby:;databaseName=" + new File(dir, "metastore_db") + ";create=true");
      hive.set("javax.jdo.option.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver");
      hive.set("datanucleus.schema.autoCreateAll", "true");
      hive.set("hive.metastore.schema.verification", "false");
      // An empty metastore URI keeps the metastore embedded in this process instead of reaching a
      // remote service.
      hive.set("hive.metastore.uris", "");
      hive.set("hive.metastore.warehouse.dir", new File(dir, "warehouse").toURI().toString());
      try (OutputStream out = new FileOutputStream(file))
      {
        hive.writeXml(out);
      }
    }
    Configuration conf = OraLoaderTest.conf(dir);
    // Added as a resource, so the metastore settings arrive the way a file given with -conf would.
    conf.addResource(new Path(file.toURI()));
    conf.set(HiveToAvroInputFormat.PROPERTY_DB_NAME, "olh");
    return conf;
  }

  private static Table table(String name, String type, List<FieldSchema> keys, String... cols)
  {
    List<FieldSchema> fields = new ArrayList<FieldSchema>();
    // cols alternates names and types: ("id", "int", "name", "string") gives the fields id int and
    // name string.
    for (int i = 0; i < cols.length; i += 2)
      fields.add(new FieldSchema(cols[i], cols[i + 1], null));
    SerDeInfo serde = new SerDeInfo(null, LazySimpleSerDe.class.getName(), new HashMap<>());
    serde.getParameters().put("field.delim", ",");
    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(fields);
    sd.setSerdeInfo(serde);
    sd.setInputFormat(org.apache.hadoop.mapred.TextInputFormat.class.getName());
    sd.setOutputFormat(
      org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat.class.getName());
    Table table = new Table();
    table.setDbName("olh");
    table.setTableName(name);
    table.setTableType(type);
    table.setSd(sd);
    table.setPartitionKeys(keys);
    table.setParameters(new HashMap<>());
    // Only the view gets original text; the rejection test expects it to fail because of its type.
    if (type.equals("VIRTUAL_VIEW"))
      table.setViewOriginalText("select * from items");
    return table;
  }

  private static void write(String location, String... lines) throws IOException
  {
    // The metastore gives locations as URIs, and their path part is the local directory where
    // data.txt goes.
    File d = new File(new Path(location).toUri().getPath());
    d.mkdirs();
    Files.write(new File(d, "data.txt").toPath(), Arrays.asList(lines));
  }

  @BeforeAll
  public static void createTables() throws Exception
  {
    System.setProperty("derby.stream.error.file", new File(dir, "derby.log").toString());
    // The client gets the same metastore settings as the jobs, so the jobs see the tables created
    // here.
    client = new HiveMetaStoreClient(HiveUtils.newHiveConf(conf()));
    client.createDatabase(new Database("olh", null,
                                       new File(dir, "warehouse/olh.db").toURI().toString(),
                                       new HashMap<>()));
    client.createTable(table("items", "MANAGED_TABLE", new ArrayList<>(), "id", "int",
                             "name", "string"));
    write(client.getTable("olh", "items").getSd().getLocation(),
          "1,apple", "2,banana", "3,cherry");

    client.createTable(table("sales", "MANAGED_TABLE",
                             Arrays.asList(new FieldSchema("region", "string", null),
                                           new FieldSchema("yr", "int", null)),
                             "id", "int", "item", "string"));
    String[][] partitions = { { "east", "2023" }, { "west", "2023" }, { "west", "2024" } };
    int id = 0;
    for (String[] values : partitions)
    {
      // appendPartition creates the partition and returns it with its storage location, where its
      // rows are then written.
      Partition p = client.appendPartition("olh", "sales", Arrays.asList(values));
      // ++id runs left to right, so east/2023 holds 1 pen, 2 ink and 3 pad, west/2023 holds 4 to
      // 6, and west/2024 holds 7 to 9.
      write(p.getSd().getLocation(), ++id + ",pen", ++id + ",ink", ++id + ",pad");
    }
    // Never loaded: only its type matters, in missingNamesAndViewsFail.
    client.createTable(table("items_view", "VIRTUAL_VIEW", new ArrayList<>(), "id", "int"));
    client.createTable(table("events", "MANAGED_TABLE", new ArrayList<>(), "ev_ts", "string",
                             "ev_tstz", "string", "ev_tsltz", "string"));
    // The second row leaves the last two fields empty, and the load test expects nulls for them.
    write(client.getTable("olh", "events").getSd().getLocation(),
          "2024-05-01 10:00:00,2024-05-01 10:00:00,2024-05-01 10:00:00", "2023-12-31 23:00:00,,");
  }

  @AfterAll
  public static void close()
  {
    client.close();
  }

  /**
   * Expected text of a sales record: the table columns, then the partition keys, with field names
   * in upper case.
   */
  private static String row(int id, String item, String region, int yr)
  {
    return "{\"ID\": " + id + ", \"ITEM\": \"" + item + "\", \"REGION\": \"" + region +
      "\", \"YR\": " + yr + "}";
  }

  private static List<String> sorted(String... lines)
  {
    List<String> list = new ArrayList<String>(Arrays.asList(lines));
    Collections.sort(list);
    return list;
  }

  @Test
  public void partitionedTableInGroupedSplits() throws Exception
  {
    Configuration conf = conf();
    conf.set(HiveToAvroInputFormat.PROPERTY_TABLE_NAME, "sales");
    // Three partition directories must fit in the cap of 2 splits, and all 9 rows still come back
    // once each.
    List<String> rows = LocalJob.run(conf, HiveToAvroInputFormat.class, 2, new File(dir, "o1"));
    assertEquals(sorted(row(1, "pen", "east", 2023), row(2, "ink", "east", 2023),
                        row(3, "pad", "east", 2023), row(4, "pen", "west", 2023),
                        row(5, "ink", "west", 2023), row(6, "pad", "west", 2023),
                        row(7, "pen", "west", 2024), row(8, "ink", "west", 2024),
                        row(9, "pad", "west", 2024)), rows);
    assertEquals(2, LocalJob.splits);
  }

  @Test
  public void partitionFilter() throws Exception
  {
    Configuration conf = conf();
    conf.set(HiveToAvroInputFormat.PROPERTY_TABLE_NAME, "sales");
    // The filter names a partition key, so only the east rows come back.
    conf.set(HiveToAvroInputFormat.PROPERTY_PART_FILTER, "region = \"east\"");
    assertEquals(sorted(row(1, "pen", "east", 2023), row(2, "ink", "east", 2023),
                        row(3, "pad", "east", 2023)),
                 LocalJob.run(conf, HiveToAvroInputFormat.class, 1, new File(dir, "o2")));
  }

  @Test
  public void rowFilterPrunesPartitionsAndDropsRows() throws Exception
  {
    Configuration conf = conf();
    conf.set(HiveToAvroInputFormat.PROPERTY_TABLE_NAME, "sales");
    conf.set(HiveToAvroInputFormat.PROPERTY_ROW_FILTER, "yr = 2023 and item <> 'ink'");
    // Split planning alone shows the pruning: yr = 2023 leaves two partitions, and the text of
    // each split names the table and partition values ending in 2023.
    List<InputSplit> splits = new HiveToAvroInputFormat().getSplits(Job.getInstance(conf));
    assertEquals(2, splits.size());
    for (InputSplit split : splits)
      assertTrue(split.toString().startsWith("olh.sales [") &&
                 split.toString().contains(", 2023]"), split.toString());

    // The item <> 'ink' part acts on rows, dropping ids 2 and 5.
    assertEquals(sorted(row(1, "pen", "east", 2023), row(3, "pad", "east", 2023),
                        row(4, "pen", "west", 2023), row(6, "pad", "west", 2023)),
                 LocalJob.run(conf, HiveToAvroInputFormat.class, 1, new File(dir, "o3")));
  }

  @Test
  public void rowFilterOfAnUnpartitionedTable() throws Exception
  {
    Configuration conf = conf();
    conf.set(HiveToAvroInputFormat.PROPERTY_TABLE_NAME, "items");
    // With no partitions to prune, the filter acts on rows alone and drops banana.
    conf.set(HiveToAvroInputFormat.PROPERTY_ROW_FILTER, "name <> 'banana'");
    assertEquals(sorted("{\"ID\": 1, \"NAME\": \"apple\"}", "{\"ID\": 3, \"NAME\": \"cherry\"}"),
                 LocalJob.run(conf, HiveToAvroInputFormat.class, 1, new File(dir, "o4")));
  }

  @Test
  public void missingNamesAndViewsFail() throws IOException
  {
    Configuration conf = conf();
    // Each step fixes the previous error and exposes the next: first the database name, then the
    // table name, then the unsupported view.
    conf.unset(HiveToAvroInputFormat.PROPERTY_DB_NAME);
    IOException e = assertThrows(IOException.class,
                                 () -> new HiveToAvroInputFormat().getSplits(Job.getInstance(conf)));
    assertTrue(e.getMessage().endsWith("Invalid or missing value of configuration property " +
                                       "oracle.hadoop.loader.input.hive.databaseName"));
    conf.set(HiveToAvroInputFormat.PROPERTY_DB_NAME, "olh");
    e = assertThrows(IOException.class,
                     () -> new HiveToAvroInputFormat().getSplits(Job.getInstance(conf)));
    assertTrue(e.getMessage().endsWith("oracle.hadoop.loader.input.hive.tableName"));

    conf.set(HiveToAvroInputFormat.PROPERTY_TABLE_NAME, "items_view");
    e = assertThrows(IOException.class,
                     () -> new HiveToAvroInputFormat().getSplits(Job.getInstance(conf)));
    assertTrue(e.getMessage().endsWith("Hive table type not supported: VIRTUAL_VIEW"),
               e.getMessage());
  }

  @Test
  public void loadsTheTableIntoTheDatabase() throws Exception
  {
    OraLoaderTest.createTable(dir);
    // %s and %1$s both take the first argument, so "EV_TS" gives
    // oracle.hadoop.loader.loaderMap.EV_TS.field=EV_TS.
    String field = "oracle.hadoop.loader.loaderMap.%s.field=%1$s";
    assertEquals(0, OraLoaderTest.load(conf(), new File(dir, "load"),
                   OraLoaderConf.PROPERTY.INPUT_FORMAT_CLASS + "=" +
                     HiveToAvroInputFormat.class.getName(),
                   HiveToAvroInputFormat.PROPERTY_TABLE_NAME + "=events",
                   String.format(field, "EV_TS"), String.format(field, "EV_TSTZ"),
                   String.format(field, "EV_TSLTZ")));
    // The empty fields load as nulls, and 10:00 at offset -04 is the same instant as 14:00 at +00.
    assertEquals(Arrays.asList("2023-12-31 23:00:00 | null | null",
                               "2024-05-01 10:00:00 | 2024-05-01 10:00:00-04 | " +
                               "2024-05-01 14:00:00+00"), OraLoaderTest.rows());
  }
}
