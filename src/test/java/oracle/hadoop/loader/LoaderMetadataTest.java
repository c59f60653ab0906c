/*
 * Tests how LoaderMetadata reads a table metadata XML file, named in a Hadoop Configuration, into
 * DBMetadata. It covers the table's columns and LOB storage, its partitioning, the NLS context,
 * and the columns to load that the loader map picks. Each case builds a fresh configuration
 * through read, often from a copy of the example file with one text replacement written by example
 * into the JUnit temporary directory. It then checks the parsed objects or the exception message.
 * assertExampleTable holds the column and LOB checks shared by cases whose edits must leave that
 * result unchanged.
 */
package oracle.hadoop.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.Lob;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LoaderMetadataTest
{
  private static final String EXAMPLE = "example/table_metadata.xml";

  /**
   * JUnit makes a new directory for each test and deletes it afterwards; example writes its edited
   * copies here.
   */
  @TempDir
  Path dir;

  private static DBMetadata read(String file, String columnNames) throws OraLoaderException
  {
    // Passing false keeps Hadoop's default resources out, so only the properties set here reach
    // LoaderMetadata.
    Configuration conf = new Configuration(false);
    conf.set(OraLoaderConf.PROPERTY.TABLE_METADATA_FILE.toString(), file);
    // Without a column-name list the columns to load default to every table column, as
    // exampleFileParses checks.
    if (null != columnNames)
      conf.set(OraLoaderConf.PROPERTY.LOADER_MAP_COLUMN_NAMES.toString(), columnNames);
    return new LoaderMetadata(conf).getDBMetadata();
  }

  /** Writes the example file with one replacement. */
  private String example(String from, String to) throws Exception
  {
    // Delegates to OraLoaderTest.metadata, which asserts the from text is present before replacing
    // every occurrence, so a stale pattern fails the test instead of leaving the example
    // unchanged.
    return OraLoaderTest.metadata(dir.toFile(), from, to);
  }

  private static List<String> names(List<Column> columns)
  {
    return columns.stream().map(Column::getName).collect(java.util.stream.Collectors.toList());
  }

  private static void assertExampleTable(Table table)
  {
    // Owner and table are quoted separately, and the error messages below use the same form.
    assertEquals("\"OLH\".\"EVENTS\"", table.getSchemaQualifiedName());
    List<Column> columns = table.getColumns();
    assertEquals(Arrays.asList("EV_TS", "EV_TSTZ", "EV_TSLTZ", "NOTES"), names(columns));
    assertEquals(Enums.COL_TYPE.TIMESTAMPTZ, columns.get(1).getType());
    assertEquals(9, columns.get(2).getScale());
    // A timestamp column with a scale is still not a LOB; only NOTES, the fourth column, has LOB
    // storage.
    assertFalse(columns.get(2).isLobType());
    assertTrue(columns.get(3).isLobType());

    Lob lob = columns.get(3).getLob();
    // LOB column numbers count from 1, so NOTES at list index 3 is column 4.
    assertEquals(4, lob.getColNum());
    assertEquals("SYS_LOB0000071234C00004$$", lob.getSchema().getName());
    assertEquals("USERS", lob.getTablespaceName());
    assertEquals(8192, lob.getChunk());
    assertEquals(2, lob.getFlags());   // not the LOBINDEX's
    assertEquals(900, lob.getRetentionTime());
    // Non-LOB columns carry no Lob object at all, not an empty one.
    assertNull(columns.get(0).getLob());
  }

  @Test
  public void exampleFileParses() throws Exception
  {
    DBMetadata dbmd = read(EXAMPLE, null);
    Table table = dbmd.getTable();
    assertEquals("OLH", table.getOwner());
    assertEquals("EVENTS", table.getName());
    assertExampleTable(table);
    // With no loader map, the columns to load equal the full column list in table order.
    assertEquals(table.getColumns(), table.getColumnsToLoad());

    assertTrue(table.isPartitioned());
    assertEquals(Enums.PARTITION_TYPE.RANGE, table.getPartitionType());
    assertFalse(table.isIntervalPartition());
    assertFalse(table.isCompositePartition());
    // Partition columns are resolved to the table's Column objects, hence the mapping through
    // names().
    assertEquals(Arrays.asList("EV_TS"), names(table.getPartitionColumns()));
    assertEquals(Arrays.asList("P2023", "P2024"), table.getPartitionNames());

    assertEquals(0, dbmd.getNLSContext().getDBTimeZone().getRawOffset());
    assertEquals(873, dbmd.getNLSContext().getCharacterSetId());
  }

  @Test
  public void columnsToLoadFollowTheLoaderMap() throws Exception
  {
    // The loader map's order wins over table order, and spaces around names are dropped:
    // "EV_TSLTZ, EV_TS" yields [EV_TSLTZ, EV_TS].
    Table table = read(EXAMPLE, "EV_TSLTZ, EV_TS").getTable();
    assertEquals(Arrays.asList("EV_TSLTZ", "EV_TS"), names(table.getColumnsToLoad()));

    // A single listed name that is not a table column fails the whole read; the message names the
    // column and the quoted table.
    OraLoaderException e = assertThrows(OraLoaderException.class, () -> read(EXAMPLE, "EV_TS,ID"));
    assertEquals("Column ID is not a column of table \"OLH\".\"EVENTS\"", e.getMessage());
  }

  @Test
  public void partitioningVariants() throws Exception
  {
    // Adding an interval string and a subpartition column and changing SUBPARTTYPE turns the range
    // table into an interval, composite one; subpartition columns are resolved like partition
    // columns.
    Table table = read(example("<SUBPARTTYPE>0</SUBPARTTYPE>",
                               "<SUBPARTTYPE>4</SUBPARTTYPE>" +
                               "<INTERVAL_STR>NUMTOYMINTERVAL(1,'YEAR')</INTERVAL_STR>" +
                               "<SUBPARTCOLS><NAME>EV_TSLTZ</NAME></SUBPARTCOLS>"), null).getTable();
    assertTrue(table.isIntervalPartition());
    assertTrue(table.isCompositePartition());
    assertEquals(Arrays.asList("EV_TSLTZ"), names(table.getSubpartitionColumns()));

    // Renaming both PART_OBJ tags to UNUSED hides the partitioning block, which is then skipped
    // like any unknown element, so the table reads as unpartitioned.
    assertFalse(read(example("PART_OBJ>", "UNUSED>"), null).getTable().isPartitioned());
  }

  @Test
  public void unknownElementsAreIgnored() throws Exception
  {
    String unknown = "<FOO><NAME>X</NAME><BAR>1</BAR></FOO>";
    // Unknown elements, including ones with their own NAME child, go before, between and after the
    // LOB's COL_NUM and NAME, with a TS_NAME of X. assertExampleTable must still pass, so the
    // nested NAME must not replace NOTES and the LOB tablespace stays USERS.
    DBMetadata dbmd = read(example("<COL_NUM>4</COL_NUM><NAME>NOTES</NAME>",
                                   unknown + "<COL_NUM>4</COL_NUM>" + unknown +
                                   "<NAME>NOTES</NAME><TS_NAME>X</TS_NAME>" + unknown), null);
    assertExampleTable(dbmd.getTable());
  }

  @Test
  public void unreadableFilesFailClearly() throws Exception
  {
    // A missing file is reported with its path followed by the underlying cause.
    OraLoaderException e = assertThrows(OraLoaderException.class, () -> read("no/such.xml", null));
    assertTrue(e.getMessage().startsWith("Cannot read the table metadata file no/such.xml: "),
               e.getMessage());

    // A mismatched closing tag makes the XML malformed; the message still names the file.
    String broken = example("</TABLE>", "</TABL>");
    e = assertThrows(OraLoaderException.class, () -> read(broken, null));
    assertTrue(e.getMessage().startsWith("Cannot read the table metadata file " + broken),
               e.getMessage());

    // Renaming the TABLE element to TABLES leaves well-formed XML with no TABLE element, which
    // gets its own message.
    String noTable = example("TABLE>", "TABLES>");
    e = assertThrows(OraLoaderException.class, () -> read(noTable, null));
    assertTrue(e.getMessage().endsWith("The file has no TABLE element"), e.getMessage());

    // With no metadata file property at all, the constructor itself fails with the CONFIG code.
    Configuration conf = new Configuration(false);
    e = assertThrows(OraLoaderException.class, () -> new LoaderMetadata(conf));
    assertEquals(OraLoaderException.CODE.CONFIG, e.getCode());
  }
}
