/*
 * Runs the OraLoader tool end to end on Hadoop's local job runner, then checks the rows left in
 * OLH.EVENTS and the logs and report written under out/_olh. The static helpers are shared with
 * other tests. conf builds a local-runner configuration inside a temporary directory, and
 * createTable names a database directory there in a system property and runs
 * example/create_table.sql. load passes example/job.xml plus -D overrides through ToolRunner, rows
 * reads the table back, and metadata writes an edited copy of the example table metadata file.
 * createTable runs before each test; cases that load more than once call it again and delete the
 * output directory between loads.
 */
package oracle.hadoop.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.loader.lib.output.JDBCOutputFormat;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ToolRunner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads through OraLoader, with the example job's settings, into the stand-in database.
 */
public class OraLoaderTest
{
  public static final String URL = "jdbc:oracle:thin:@//localhost:1521/ORCL";

  @TempDir
  File dir;

  /** @return a configuration of the local job runner, with its files in dir */
  public static Configuration conf(File dir)
  {
    // This keeps Hadoop's default resources, then overrides the settings that send jobs to the
    // local runner on the local file system and keep its temporary and staging files inside dir.
    Configuration conf = new Configuration();
    conf.set("mapreduce.framework.name", "local");
    conf.set("fs.defaultFS", "file:///");
    conf.set("hadoop.tmp.dir", new File(dir, "tmp").getAbsolutePath());
    conf.set("mapreduce.jobtracker.staging.root.dir", new File(dir, "staging").getAbsolutePath());
    return conf;
  }

  /** Makes a stand-in database under dir with the example table in it. */
  public static void createTable(File dir) throws Exception
  {
    // A JVM-wide system property naming dir/db, set before connecting; every later connection in
    // the JVM sees the value from the most recent call.
    System.setProperty("oracle.jdbc.standIn.dir", new File(dir, "db").toString());
    String script = new String(Files.readAllBytes(Paths.get("example/create_table.sql")), "UTF-8");
    try (Connection con = DriverManager.getConnection(URL, "olh", "welcome1");
         Statement stmt = con.createStatement())
    {
      // Line comments from -- to end of line are removed first, then the script is cut at every
      // semicolon and blank pieces are skipped, so a semicolon or -- inside a string literal would
      // split or cut a statement.
      for (String sql : script.replaceAll("--[^\n]*", "").split(";"))
        if (!sql.trim().isEmpty())
          stmt.execute(sql);
    }
  }

  /** @return the rows of the example table, sorted */
  public static List<String> rows() throws Exception
  {
    List<String> rows = new ArrayList<String>();
    // Ordering by EV_TS gives a fixed order to compare with expected lists; a SQL null comes back
    // as the text null through string concatenation.
    try (Connection con = DriverManager.getConnection(URL, "olh", "welcome1");
         ResultSet rs = con.createStatement().executeQuery(
           "SELECT EV_TS, EV_TSTZ, EV_TSLTZ FROM OLH.EVENTS ORDER BY EV_TS"))
    {
      while (rs.next())
        rows.add(rs.getString(1) + " | " + rs.getString(2) + " | " + rs.getString(3));
    }
    return rows;
  }

  /**
   * Runs OraLoader with the example job's settings, the output in dir/out, then the settings
   * given.
   * @return its exit status
   */
  public static int load(Configuration conf, File dir, String... settings) throws Exception
  {
    // The job file comes first and the -D settings after, so a test's settings can override it;
    // output always goes to dir/out, where read finds the logs.
    List<String> args = new ArrayList<String>(Arrays.asList(
      "-conf", "example/job.xml",
      "-D", FileOutputFormat.OUTDIR + "=" + new File(dir, "out").getAbsolutePath()));
    for (String setting : settings)
      args.addAll(Arrays.asList("-D", setting));
    // Returns the tool's exit status; exceptions thrown by OraLoader propagate to the caller
    // instead, as the refusal tests rely on.
    return ToolRunner.run(conf, new OraLoader(), args.toArray(new String[0]));
  }

  private String read(String logFile) throws IOException
  {
    // Logs and the report are written to the _olh subdirectory of the job's output directory.
    return new String(Files.readAllBytes(new File(dir, "out/_olh/" + logFile).toPath()), "UTF-8");
  }

  @BeforeEach
  public void createTable() throws Exception
  {
    createTable(dir);
  }

  @Test
  public void loadsTheExampleAvroFile() throws Exception
  {
    // One input record in the example Avro file has an impossible timestamp, yet the load exits 0
    // with the other three rows.
    assertEquals(0, load(conf(dir), dir));
    assertEquals(Arrays.asList(
      "2023-03-01 09:15:00 | 2023-03-01 09:15:00.123-05 | 2023-03-01 14:15:00.123456789+00",
      "2024-01-15 08:00:00.5 | 2024-01-15 08:00:00-05 | null",
      "2024-07-01 00:00:00 | null | 2024-07-01 16:00:00+00"), rows());

    // Map task 0's log names the bad record by its number after an offset in the file's absolute
    // URI, then gives the value, the input field and the column.
    String log = read("oraloader-00000-m.log");
    assertTrue(log.contains("Record 3 after offset 0 in " +
                            new File("example/events.avro").getAbsoluteFile().toURI()), log);
    assertTrue(log.contains("Cannot convert value \"2024-02-30 25:61:00\" of input field ts " +
                            "into column EV_TS"), log);

    String report = read("oraloader-report.txt");
    assertTrue(report.contains("Target table: \"OLH\".\"EVENTS\""), report);
    // (?s) lets .* cross newlines, so each pattern finds one report line anywhere in the text.
    assertTrue(report.matches("(?s).*Parse errors +1\n.*"), report);
    // duration, bytes, MB/s, then processed 3, inserted 3, in question 0, 1 batch, no errors
    assertTrue(report.matches("(?s).*\nMapper +Duration.*\nTotal +\\d+ +69 +\\d+ +3 +3 +0 +1 +0\n.*"),
               report);
    // With the example job's settings the inserts happen on the map side, so the report has no
    // Reduce Phase section.
    assertFalse(report.contains("Reduce Phase"), report);
  }

  @Test
  public void loadsThroughOneReducer() throws Exception
  {
    // With one reduce the inserts move to the reducer: the same Total counts appear under a
    // Reducer table instead of the Mapper one.
    assertEquals(0, load(conf(dir), dir, "mapreduce.job.reduces=1"));
    assertEquals(3, rows().size());
    String report = read("oraloader-report.txt");
    assertTrue(report.contains("Reduce Phase\n------------\n\n  Reduce tasks: 1\n" +
                               "  Table partitioning: RANGE\n  Partition keys: 1\n" +
                               "  Records in: 3\n  Records out: 3\n"), report);
    assertTrue(report.matches("(?s).*\nReducer +Duration.*\nTotal +\\d+ +69 +\\d+ +3 +3 +0 +1 +0\n.*"),
               report);
  }

  @Test
  public void rowsTheDatabaseRejectsAreCounted() throws Exception
  {
    try (Connection con = DriverManager.getConnection(URL, "olh", "welcome1"))
    {
      // Making EV_TSTZ NOT NULL lets the database refuse the row whose EV_TSTZ is null, after it
      // has passed parsing.
      con.createStatement().execute("ALTER TABLE OLH.EVENTS ALTER COLUMN EV_TSTZ SET NOT NULL");
    }
    assertEquals(0, load(conf(dir), dir));
    // Only that row is lost, so two of the three remain.
    assertEquals(2, rows().size());
    // the batch held the three good records; the third has no EV_TSTZ
    assertTrue(read("oraloader-00000-m-jdbc.log").matches("(?s).*at row 2\\.\n.*"));
    String report = read("oraloader-report.txt");
    assertTrue(report.matches("(?s).*Rejected records +1\n.*"), report);
    // Compared with the first test's Total line, inserted drops to 2, in question and errors rise
    // to 1, and there is still a single batch.
    assertTrue(report.matches("(?s).*\nTotal +\\d+ +69 +\\d+ +3 +2 +1 +1 +1\n.*"), report);
  }

  /**
   * Writes the example's table metadata file with one replacement into dir.
   * @return the file's path
   */
  public static String metadata(File dir, String from, String to) throws IOException
  {
    String text = new String(Files.readAllBytes(Paths.get("example/table_metadata.xml")), "UTF-8");
    // Asserting the pattern is present keeps an edit from silently doing nothing; String.replace
    // then changes every occurrence.
    assertTrue(text.contains(from));
    // The name is fixed, so a second call in the same test overwrites the first copy.
    File file = new File(dir, "metadata.xml");
    Files.write(file.toPath(), text.replace(from, to).getBytes("UTF-8"));
    return file.toString();
  }

  @Test
  public void loadsByPartition() throws Exception
  {
    String byPartition = OraLoaderConf.PROPERTY.LOAD_BY_PARTITION + "=true";
    // With load by partition and two reducers, each partition gets its own line in one reducer's
    // JDBC log: one row for P2023, two for P2024.
    assertEquals(0, load(conf(dir), dir, byPartition, "mapreduce.job.reduces=2"));
    assertEquals(3, rows().size());
    String logs = read("oraloader-00000-r-jdbc.log") + read("oraloader-00001-r-jdbc.log");
    // partition, duration, bytes, MB/s, then processed and inserted
    assertTrue(logs.matches("(?s).*\n\"P2023\" +\\d+ +\\d+ +\\d+ +1 +1 .*"), logs);
    assertTrue(logs.matches("(?s).*\n\"P2024\" +\\d+ +\\d+ +\\d+ +2 +2 .*"), logs);

    // the last bound below the 2024-07-01 row: no partition holds it
    createTable(dir);
    // Recreating the table and clearing dir/out gives the second load the same starting state as
    // the first.
    FileUtil.fullyDelete(new File(dir, "out"));
    // The top bound moves from 2025-01-01 down to 2024-07-01, and a key equal to the bound is not
    // held: the 2024-07-01 row is counted as Partition key not found and the other two load.
    assertEquals(0, load(conf(dir), dir, byPartition, "mapreduce.job.reduces=2",
                         OraLoaderConf.PROPERTY.TABLE_METADATA_FILE + "=" +
                           metadata(dir, "2025-01-01", "2024-07-01")));
    assertEquals(2, rows().size());
    assertTrue(read("oraloader-report.txt").matches("(?s).*Partition key not found +1\n.*"));
    assertTrue(read("oraloader-00000-m.log").contains(
      "No partition of table \"OLH\".\"EVENTS\" holds the partition key (2024-07-01 00:00:00"));

    // an unpartitioned table is loaded whole
    String text = new String(Files.readAllBytes(Paths.get("example/table_metadata.xml")), "UTF-8");
    // Cuts out the whole PART_OBJ element, tags included, so metadata can replace it with nothing.
    String partitioning = text.substring(text.indexOf("<PART_OBJ>"),
                                         text.indexOf("</PART_OBJ>") + "</PART_OBJ>".length());
    createTable(dir);
    FileUtil.fullyDelete(new File(dir, "out"));
    assertEquals(0, load(conf(dir), dir, byPartition, OraLoaderConf.PROPERTY.TABLE_METADATA_FILE +
                         "=" + metadata(dir, partitioning, "")));
    assertEquals(3, rows().size());
  }

  @Test
  public void loadByPartitionRefusesHashTables() throws Exception
  {
    // The edited PARTTYPE makes the metadata report HASH partitioning, which load by partition
    // refuses.
    String hash = OraLoaderConf.PROPERTY.TABLE_METADATA_FILE + "=" +
      metadata(dir, "<PARTTYPE>1</PARTTYPE>", "<PARTTYPE>2</PARTTYPE>");
    // The refusal comes as an exception out of load, not as a nonzero exit status.
    OraLoaderException e = assertThrows(OraLoaderException.class, () -> load(
      conf(dir), dir, OraLoaderConf.PROPERTY.LOAD_BY_PARTITION + "=true", hash));
    assertEquals("Cannot load table \"OLH\".\"EVENTS\" by partition: its partitioning is HASH",
                 e.getMessage());
  }

  @Test
  public void targetTableMustExistInTheSchema() throws Exception
  {
    // Builds the job by hand to call JDBCOutputFormat.checkOutputSpecs directly, which tests the
    // target table against the database without running a job.
    Configuration conf = conf(dir);
    conf.addResource(new Path("example/job.xml"));
    Job job = Job.getInstance(conf);
    FileOutputFormat.setOutputPath(job, new Path(dir.toString(), "out"));
    String target = OraLoaderConf.PROPERTY.LOADER_MAP_TARGET_TABLE.toString();

    // no schema: the connection's user's
    job.getConfiguration().set(target, "EVENTS");
    // Passes without an exception, because the configured user's schema holds EVENTS.
    new JDBCOutputFormat().checkOutputSpecs(job);

    job.getConfiguration().set(OraLoaderConf.PROPERTY.CONNECTION_USER.toString(), "scott");
    // Changing only the connection user makes the same bare name fail with an IOException.
    assertThrows(IOException.class, () -> new JDBCOutputFormat().checkOutputSpecs(job));
    // An explicit schema with a table that does not exist fails as well.
    job.getConfiguration().set(target, "OLH.NO_SUCH_TABLE");
    assertThrows(IOException.class, () -> new JDBCOutputFormat().checkOutputSpecs(job));
    // and the load stops before its job runs
    assertThrows(IOException.class, () -> load(conf(dir), dir, target + "=OLH.NO_SUCH_TABLE"));
  }
}
