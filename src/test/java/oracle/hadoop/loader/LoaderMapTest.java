/*
 * Tests the conversion of a loader map XML file into job configuration settings, through both the
 * command-line main and convert. Files live in a JUnit temporary directory, and results are
 * compared as the properties under the loader map prefix.
 */
package oracle.hadoop.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.hadoop.loader.utils.Product;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LoaderMapTest
{
  @TempDir
  Path dir;

  private static Map<String, String> loaderMapSettings(String confFile)
  {
    Configuration conf = new Configuration(false);
    conf.addResource(new org.apache.hadoop.fs.Path(confFile));
    // The prefix is stripped from the returned keys, so they read as "targetTable" or
    // "EV_TSTZ.field".
    return conf.getPropsWithPrefix("oracle.hadoop.loader.loaderMap.");
  }

  private String write(String name, String text) throws Exception
  {
    Path file = dir.resolve(name);
    Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    return file.toString();
  }

  @Test
  public void testConvertGivesTheJobsLoaderMap() throws Exception
  {
    String out = dir.resolve("loadermap.xml").toString();
    oracle.hadoop.loader.metadata.LoaderMap.main(
      new String[] { "-convert", "example/loader_map.xml", out });
    assertTrue(new String(Files.readAllBytes(Paths.get(out)), StandardCharsets.UTF_8)
               .contains(Product.getXMLCommentBanner()));
    // The example job's own settings, and only those.
    Map<String, String> converted = loaderMapSettings(out);
    // Comparing whole maps also shows that no extra settings were written.
    assertEquals(loaderMapSettings("example/job.xml"), converted);
    assertEquals("ts_tz", converted.get("EV_TSTZ.field"));

    // No schema, and a column without a field.
    LoaderMap.convert(write("map.xml", "<LOADER_MAP><TABLE>T</TABLE><COLUMN>ID</COLUMN>" +
                                       "<COLUMN field=\"f\">V</COLUMN></LOADER_MAP>"), out);
    assertEquals(Map.of("targetTable", "T", "columnNames", "ID,V", "ID.field", "ID",
                        "V.field", "f"), loaderMapSettings(out));
  }

  @Test
  public void testBadMapWritesNothing() throws Exception
  {
    String out = dir.resolve("out.xml").toString();
    String[][] cases = {
      { dir.resolve("none.xml").toString(), "does not exist" },
      { write("text.xml", "TABLE T"), "is not XML" },
      { write("notable.xml", "<LOADER_MAP><COLUMN field=\"f\">C</COLUMN></LOADER_MAP>"),
        "names no target table" } };
    for (String[] c : cases)
    {
      OraLoaderException e =
        assertThrows(OraLoaderException.class, () -> LoaderMap.convert(c[0], out));
      // The message must name the input path followed by the reason; it also serves as the
      // assertion message on failure.
      assertTrue(e.getMessage().contains(c[0] + " " + c[1]), e.getMessage());
      assertFalse(new File(out).exists());
    }
  }

  @Test
  public void testWrongArgumentsPrintUsage() throws Exception
  {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    // Runs main in its own JVM with this test's class path so that its exit status can be checked;
    // -convert gets one path instead of two.
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                                   oracle.hadoop.loader.metadata.LoaderMap.class.getName(),
                                   "-convert", "example/loader_map.xml").start();
    // Reading stdout before waitFor keeps a full pipe from blocking the child process.
    String stdout = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(1, p.waitFor());
    assertTrue(stdout.contains(oracle.hadoop.loader.metadata.LoaderMap.USAGE), stdout);
  }
}
