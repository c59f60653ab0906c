/*
 * Writes one row into a freshly created events table through JDBCOutputFormat's record writer, and
 * checks the INSERT statement it prepares, which names the target partition. The helper drives the
 * writer in the order a task would: get the writer, write with a key holding the partition id,
 * read the statement, close, then commit the task.
 */
package oracle.hadoop.loader.lib.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.OraLoaderKey;
import oracle.hadoop.loader.OraLoaderRecord;
import oracle.hadoop.loader.OraLoaderTest;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JDBCOutputFormatTest
{
  /**
   * The column list and bind markers that every expected statement ends with.
   */
  private static final String COLUMNS = " (\"EV_TS\", \"EV_TSTZ\", \"EV_TSLTZ\") VALUES (?, ?, ?)";

  @TempDir
  File dir;

  /**
   * Loads one row by partition into the table of a metadata file.
   * @return the insert statement
   */
  private String insert(String metadataFile, int partitionId) throws Exception
  {
    OraLoaderTest.createTable(dir);
    Configuration conf = OraLoaderTest.conf(dir);
    // The example job settings, with the metadata file swapped in and load-by-partition on, so the
    // key's partition id picks the partition.
    conf.addResource(new Path("example/job.xml"));
    conf.set(OraLoaderConf.PROPERTY.TABLE_METADATA_FILE.toString(), metadataFile);
    conf.setBoolean(OraLoaderConf.PROPERTY.LOAD_BY_PARTITION.toString(), true);
    // Each partition id writes to its own output directory.
    conf.set(FileOutputFormat.OUTDIR, new File(dir, "out" + partitionId).toString());
    TaskAttemptContext context =
      new TaskAttemptContextImpl(conf, TaskAttemptID.forName("attempt_1_0001_m_000000_0"));

    DBMetadata dbmd = new LoaderMetadata(conf).getDBMetadata();
    OraLoaderRecord record =
      new OraLoaderRecord(dbmd.getTable().getColumnsToLoad().toArray(new Column[0]),
                          dbmd.getNLSContext());
    for (int i = 0; i < 3; i++)
      record.getDBColumn(i).setValue(new InputField("f", "2024-01-15 08:00:00"));

    JDBCOutputFormat format = new JDBCOutputFormat();
    DBOutputFormat.DBRecordWriter writer =
      (DBOutputFormat.DBRecordWriter)format.getRecordWriter(context);
    writer.write(new OraLoaderKey(partitionId), record.toWritable());
    // The statement is read before close, from the writer that prepared it.
    String stmt = writer.getInsertStmt();
    writer.close(context);
    format.commitTask(context);
    // The count of 1 holds after the second call too, since createTable runs again at the start of
    // each call.
    assertEquals(1, OraLoaderTest.rows().size());
    return stmt;
  }

  @Test
  public void insertNamesThePartition() throws Exception
  {
    // Partition id 1 of the example metadata maps to the partition named P2024.
    assertEquals("INSERT INTO \"OLH\".\"EVENTS\" PARTITION(\"P2024\")" + COLUMNS,
                 insert("example/table_metadata.xml", 1));

    // Adding an INTERVAL_STR after SUBPARTTYPE makes the table interval-partitioned, so the
    // statement picks the partition by the row's timestamp value instead of by name.
    String text = new String(Files.readAllBytes(Paths.get("example/table_metadata.xml")), "UTF-8")
      .replace("<SUBPARTTYPE>0</SUBPARTTYPE>",
               "<SUBPARTTYPE>0</SUBPARTTYPE><INTERVAL_STR>NUMTOYMINTERVAL(1,'YEAR')</INTERVAL_STR>");
    File interval = new File(dir, "interval.xml");
    Files.write(interval.toPath(), text.getBytes("UTF-8"));
    assertEquals("INSERT INTO \"OLH\".\"EVENTS\" PARTITION FOR(TIMESTAMP '2024-01-15 " +
                 "08:00:00.000000')" + COLUMNS, insert(interval.toString(), 0));
  }
}
