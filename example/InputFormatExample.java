/*
 * Reads Hive tables in a local MapReduce job through GroupInputFormat and HiveToAvroInputFormat.
 *
 * It makes an embedded Hive metastore (Derby) under target/example-hive, with an unpartitioned
 * and a partitioned text table over files it writes there, then runs one job per table with at
 * most one split and a row filter, and prints what each job wrote: the key (which record of
 * which split) and the Avro record of each row that passed the filter.
 *
 *   java --add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
 *        -cp 'target/*:target/lib/*' example/InputFormatExample.java
 */

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import oracle.hadoop.loader.lib.input.GroupInputFormat;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class InputFormatExample
{
  /**
   * The metastore, warehouse, temporary and staging directories and the job outputs all live under
   * this one absolute directory.
   */
  static final File DIR = new File("target/example-hive").getAbsoluteFile();

  public static void main(String[] args) throws Exception
  {
    // Deleting the directory also removes the old Derby database and job outputs. Without this,
    // createDatabase would find "shop" already present and each job's output directory would
    // already exist.
    FileUtil.fullyDelete(DIR);
    // Set before any Derby use, so Derby's log is written inside DIR.
    System.setProperty("derby.stream.error.file", new File(DIR, "derby.log").toString());
    Configuration conf = new Configuration();
    conf.set("mapreduce.framework.name", "local");
    conf.set("fs.defaultFS", "file:///");
    conf.set("hadoop.tmp.dir", new File(DIR, "tmp").toString());
    conf.set("mapreduce.jobtracker.staging.root.dir", new File(DIR, "staging").toString());
    // create=true lets Derby make the database, and autoCreateAll lets DataNucleus create the
    // metastore tables in it.
    conf.set("javax.jdo.option.ConnectionURL",
             "jdbc:derby:;databaseName=" + new File(DIR, "metastore_db") + ";create=true");
    conf.set("javax.jdo.option.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver");
    conf.set("datanucleus.schema.autoCreateAll", "true");
    conf.set("hive.metastore.schema.verification", "false");
    // An empty URI list makes HiveMetaStoreClient use a metastore inside this process instead of
    // connecting to a server.
    conf.set("hive.metastore.uris", "");
    conf.set("hive.metastore.warehouse.dir", new File(DIR, "warehouse").toURI().toString());

    HiveMetaStoreClient client = new HiveMetaStoreClient(new HiveConf(conf, HiveConf.class));
    client.createDatabase(new Database("shop", "example", new File(DIR, "warehouse/shop.db")
                                       .toURI().toString(), new HashMap<>()));
    // An empty partition key list makes the table unpartitioned. The remaining arguments are name
    // and type pairs.
    client.createTable(table("customers", new ArrayList<>(), "id", "int", "name", "string"));
    // The location is read back from the metastore, so the data file lands wherever the table's
    // storage descriptor points.
    write(client.getTable("shop", "customers").getSd().getLocation(),
          "1,Ada", "2,Brian", "3,Chen", "4,Dora");
    client.createTable(table("orders", Arrays.asList(new FieldSchema("day", "string", null)),
                             "id", "int", "customer", "int", "amount", "double"));
    // appendPartition creates the partition whose day value is "2024-01-01" and returns it. The
    // day value is not in the rows, because it comes from the partition.
    write(client.appendPartition("shop", "orders", Arrays.asList("2024-01-01"))
          .getSd().getLocation(), "10,1,12.5", "11,2,99.0", "12,4,7.25");
    write(client.appendPartition("shop", "orders", Arrays.asList("2024-01-02"))
          .getSd().getLocation(), "13,3,45.0", "14,1,150.0");
    // The client is closed before the jobs run.
    client.close();

    run(conf, "customers", "name <> 'Brian'");
    run(conf, "orders", "day = '2024-01-01' and amount > 10");
    System.exit(0);
  }

  static Table table(String name, List<FieldSchema> partitionKeys, String... columns)
  {
    List<FieldSchema> cols = new ArrayList<>();
    // Reads the arguments in pairs, so "id", "int", "name", "string" gives two FieldSchemas. An
    // odd count fails on columns[i + 1].
    for (int i = 0; i < columns.length; i += 2)
      cols.add(new FieldSchema(columns[i], columns[i + 1], null));
    SerDeInfo serde = new SerDeInfo(null,
      "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe", new HashMap<>());
    // A comma delimiter matches the lines that write() produces.
    serde.getParameters().put("field.delim", ",");
    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(cols);
    sd.setSerdeInfo(serde);
    sd.setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
    sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
    Table table = new Table();
    table.setDbName("shop");
    table.setTableName(name);
    table.setTableType("MANAGED_TABLE");
    table.setSd(sd);
    // Partition keys are kept apart from the storage descriptor's columns, so the data files do
    // not hold them.
    table.setPartitionKeys(partitionKeys);
    table.setParameters(new HashMap<>());
    return table;
  }

  static void write(String location, String... lines) throws Exception
  {
    // The location is a URI string. toUri().getPath() drops the file scheme, so
    // "file:/a/shop.db/customers" becomes "/a/shop.db/customers".
    File dir = new File(new Path(location).toUri().getPath());
    // Creates the directory, since a newly created location need not exist yet.
    dir.mkdirs();
    Files.write(new File(dir, "data.txt").toPath(), Arrays.asList(lines));
  }

  static void run(Configuration base, String table, String rowFilter) throws Exception
  {
    // Copies the base configuration, so the table name and filter of one run do not carry into the
    // next.
    Configuration conf = new Configuration(base);
    conf.set("mapreduce.job.inputformat.class", HiveToAvroInputFormat.class.getName());
    conf.set(HiveToAvroInputFormat.PROPERTY_DB_NAME, "shop");
    conf.set(HiveToAvroInputFormat.PROPERTY_TABLE_NAME, table);
    conf.set(HiveToAvroInputFormat.PROPERTY_ROW_FILTER, rowFilter);
    GroupInputFormat.setInputFormat(conf);
    GroupInputFormat.setMaxSplits(conf, 1);

    Job job = Job.getInstance(conf, "read " + table);
    // The identity Mapper with no reducers sends each key and Avro record straight to
    // TextOutputFormat, which writes one line per row.
    job.setMapperClass(Mapper.class);
    job.setNumReduceTasks(0);
    job.setOutputFormatClass(TextOutputFormat.class);
    File out = new File(DIR, "out-" + table);
    // FileOutputFormat rejects an output directory that already exists, which is why DIR is
    // deleted at the start of main.
    FileOutputFormat.setOutputPath(job, new Path(out.toURI()));
    if (!job.waitForCompletion(false))
      throw new IllegalStateException("The job failed");

    System.out.println("== shop." + table + " where " + rowFilter + ":");
    // Only the part- files hold rows, so the filter skips _SUCCESS and the dot-prefixed checksum
    // files.
    for (File part : out.listFiles((d, name) -> name.startsWith("part-")))
      Files.readAllLines(part.toPath()).forEach(System.out::println);
  }
}
