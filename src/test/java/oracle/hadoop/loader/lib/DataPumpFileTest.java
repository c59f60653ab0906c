/*
 * Round-trips rows through the Data Pump dump file writers and reader. FS122DataPumpWriter and
 * FS102DataPumpWriter write a fixed set of rows, including a 150000-byte LOB value and null
 * columns, and FSDataPumpReader reads them back, checking headers, granule offsets and values. The
 * table is the example table with EV_TSTZ turned into a LOB, so DPColumnOrder places the LOB
 * columns after the others in the file, and read maps file columns back to table order through it.
 * Further cases turn an external file into an internal one with the uncompressed and gzip
 * converters, and change single header bytes to check what the reader refuses.
 */
package oracle.hadoop.loader.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.sql.CharacterSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.util.ReflectionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DataPumpFileTest
{
  /**
   * The charset id given to the writers; read checks that the reader reports the same id back.
   */
  private static final CharacterSet UTF8 = CharacterSet.make(873);
  /**
   * Non-ASCII text, so the metadata string has to survive the file's encoding to compare equal on
   * read.
   */
  private static final String METADATA = "<TABLE_METADATA>ÉVÉNEMENTS</TABLE_METADATA>";
  /**
   * Each byte is i * 31 truncated to a byte, so pieces of the split value read back in the wrong
   * order would not compare equal.
   */
  private static final byte[] LOB = new byte[150000];
  static
  {
    for (int i = 0; i < LOB.length; i++)
      LOB[i] = (byte)(i * 31);
  }

  @TempDir
  java.nio.file.Path dir;

  /**
   * Shared by the writers, the readers and LoaderMetadata; table() stores the metadata file path
   * in it.
   */
  private final Configuration conf = new Configuration(false);

  private static byte[] b(String s)
  {
    return s.getBytes();
  }

  /** The example table with its second column made a LOB, so the LOBs go after the others. */
  private Table table() throws Exception
  {
    // Replacing the type number that directly follows EV_TSTZ's name changes that column's type in
    // the copied file.
    String text = new String(Files.readAllBytes(Paths.get("example/table_metadata.xml")), "UTF-8")
      .replace("<NAME>EV_TSTZ</NAME><TYPE_NUM>181", "<NAME>EV_TSTZ</NAME><TYPE_NUM>113");
    java.nio.file.Path file = dir.resolve("table.xml");
    Files.write(file, text.getBytes("UTF-8"));
    conf.set(OraLoaderConf.PROPERTY.TABLE_METADATA_FILE.toString(), file.toString());
    return new LoaderMetadata(conf).getDBMetadata().getTable();
  }

  /** Rows in the table's column order. */
  private static List<byte[][]> rows()
  {
    List<byte[][]> rows = new ArrayList<>();
    // The empty value in EV_TSLTZ must read back as zero bytes, not as null.
    rows.add(new byte[][] { b("a"), LOB, b(""), b("lob 2") });
    // Three trailing nulls, the case the trim flag changes.
    rows.add(new byte[][] { b("b"), null, null, null });
    for (int i = 0; i < 20; i++)
      rows.add(new byte[][] { b("row " + i), b("x"), null, b("y") });
    return rows;
  }

  private Path write(boolean fs122, boolean trim, Table table) throws IOException
  {
    Path path = new Path(dir.toString(), fs122 ? "f122.dmp" : "f102.dmp");
    FileSystem fs = path.getFileSystem(conf);
    // A small granule limit, so the file gets more than one granule offset, as
    // eachWriterReadsBackItsRows asserts.
    GranuleMaker tally = new MaxSizeGranuleMaker(1000);
    // The 10.2 writer also takes the configuration and a tmp path; both writers get the table,
    // which marks its LOB columns.
    FSDataPumpWriter writer = fs122
      ? new FS122DataPumpWriter(trim, fs.create(path), tally, "12.2.0", UTF8, METADATA,
                                Calendar.getInstance(), "AMERICAN", "Linux", "test", table)
      : new FS102DataPumpWriter(trim, fs.create(path), conf, new Path(dir.toString(), "tmp"),
                                tally, "10.2.0", UTF8, METADATA, Calendar.getInstance(),
                                "AMERICAN", "Linux", "test", table);
    for (byte[][] row : rows())
      writer.write(row);
    writer.close(true);
    return path;
  }

  /** Reads the rows back into the table's column order. */
  private static List<byte[][]> read(FSDataPumpReader reader, DPColumnOrder order, int[] refCols)
    throws IOException
  {
    assertEquals(METADATA, reader.getMetaData());
    assertEquals(873, reader.getCharsetId());
    List<byte[][]> rows = new ArrayList<>();
    DataPumpRowReader row;
    // RefColDesc built from refCols selects the file columns the reader decodes; with null every
    // column is read.
    while ((row = reader.nextRow(RefColDesc.getInstance(refCols))) != null)
    {
      // Sized for the table's four columns; skipped and null columns stay null.
      byte[][] cols = new byte[4][];
      for (int c = 0; c < 4; c++)
      {
        // With order [0, 2, 1, 3], table column 1 and file column 2 swap places, while columns 0
        // and 3 keep theirs.
        int fileCol = order.getDataColumnIndex(c);
        // binarySearch needs refCols sorted; a column not asked for is skipped.
        if (refCols != null && Arrays.binarySearch(refCols, fileCol) < 0)
          continue;
        ByteBuffer bb = row.getColumn(fileCol);
        // A null buffer is a null value; an empty buffer gives a zero-length array, which the
        // empty value in the first row depends on.
        if (bb != null)
        {
          cols[c] = new byte[bb.remaining()];
          bb.get(cols[c]);
        }
      }
      rows.add(cols);
    }
    reader.close();
    return rows;
  }

  private static void assertRows(List<byte[][]> expected, List<byte[][]> actual)
  {
    assertEquals(expected.size(), actual.size());
    for (int i = 0; i < expected.size(); i++)
      assertArrayEquals(expected.get(i), actual.get(i), "row " + i);
  }

  @Test
  public void eachWriterReadsBackItsRows() throws Exception
  {
    Table table = table();
    DPColumnOrder order = DPColumnOrder.getInstance(table);
    // EV_TSTZ, now a LOB, and NOTES go last, giving the file order EV_TS, EV_TSLTZ, EV_TSTZ,
    // NOTES.
    assertEquals("DPColumnOrder [0, 2, 1, 3]", order.toString());
    // Both writers with both trim settings, four files in all; each write reuses its writer's file
    // name.
    for (boolean fs122 : new boolean[] { true, false })
    {
      for (boolean trim : new boolean[] { true, false })
      {
        Path path = write(fs122, trim, table);
        FSDataPumpReader reader = new FSDataPumpReader(path, conf);
        // The 12.2 writer produces a V5_1 KUPF header and the 10.2 writer a V1_1 one.
        assertEquals(fs122 ? KupfHeader.V5_1.class : KupfHeader.V1_1.class,
                     reader.getKupfHeader().getClass());
        assertEquals("test", reader.getKupfHeader().getGrinField());
        assertTrue(reader.getGranuleOffsets().length > 1);
        assertEquals(0L, reader.getGranuleOffsets()[0]);
        assertRows(rows(), read(reader, order, null));

        // the second row's trailing nulls: in the file only when they are not trimmed
        reader = new FSDataPumpReader(path, conf);
        // Skips the first row to reach the second, whose last three columns are null.
        reader.nextRow(RefColDesc.getInstance(null));
        assertEquals(trim ? 1 : 4, reader.nextRow(RefColDesc.getInstance(null)).numCols);
        reader.close();
      }
    }

    // only the first and the last file columns: the split LOB is not kept
    List<byte[][]> expected = rows();
    // Table columns 1 and 2 are file columns 2 and 1, so asking only for file columns 0 and 3
    // leaves them null.
    for (byte[][] row : expected)
      row[1] = row[2] = null;
    assertRows(expected, read(new FSDataPumpReader(write(true, false, table), conf), order,
                              new int[] { 0, 3 }));
  }

  @Test
  public void fastEncoderRefusesAValueLongerThanAPiece() throws Exception
  {
    Path path = new Path(dir.toString(), "fast.dmp");
    // Built without a table, this writer throws an IOException for the 150000-byte value instead
    // of writing it.
    FSDataPumpWriter writer =
      new FS122DataPumpWriter(false, path.getFileSystem(conf).create(path),
                              new MaxSizeGranuleMaker(), "12.2.0", UTF8, METADATA,
                              Calendar.getInstance(), "AMERICAN", "Linux", "test");
    assertThrows(IOException.class, () -> writer.write(new byte[][] { LOB }));
  }

  /** Checks that the file has its real lengths up front, no trailer flag and no trailer. */
  private void assertInternal(Path path, KupdcHeader external) throws IOException
  {
    FileSystem fs = path.getFileSystem(conf);
    try (DataInputStream in = fs.open(path))
    {
      // Reads the KUPF header and then the KUPDC header from the same stream, in file order.
      KupfHeader kupf = KupfHeader.read(in);
      KupdcHeader kupdc = DataPumpReader.readKupdcHeader(in);
      assertFalse(kupdc.needsTrailer());
      // The data stream and granule directory lengths must carry over unchanged from the external
      // file's header.
      assertEquals(external.getDataStreamLen(), kupdc.getDataStreamLen());
      assertEquals(external.getGranDirLen(), kupdc.getGranDirLen());
      // The table data ends exactly where the granule directory ends.
      assertEquals(external.getGranDirStart() + external.getGranDirLen(), kupf.getTableDataLen());
      assertEquals(0L, kupf.getTblTrailerOffset());
      // The file length is the padded header plus the table data rounded up to whole blocks, so
      // nothing follows the data.
      assertEquals(KupfHeader.getPaddedHeaderLength() +
                   DataPumpUtils.getBlocksNeededInBytes(kupf.getTableDataLen()),
                   fs.getFileStatus(path).getLen());
    }
  }

  @Test
  public void convertersWriteInternalFiles() throws Exception
  {
    Table table = table();
    DPColumnOrder order = DPColumnOrder.getInstance(table);
    // A trimmed 12.2 external file is the source; its KUPDC header holds the lengths the converted
    // files must report.
    Path external = write(true, true, table);
    FileSystem fs = external.getFileSystem(conf);
    KupdcHeader lengths = new FSDataPumpReader(external, conf).getKupdcHeader();

    Path plain = new Path(dir.toString(), "plain.dmp");
    try (OutputStream out = fs.create(plain))
    {
      new FSDataPumpFileConverter.FSExtUncompressedFileConverter(external, conf, out, 1000)
        .convert();
    }
    assertInternal(plain, lengths);
    assertRows(rows(), read(new FSDataPumpReader(plain, conf), order, null));

    CompressionCodec gzip = ReflectionUtils.newInstance(GzipCodec.class, conf);
    Path gz = new Path(dir.toString(), "f122.dmp.gz");
    // A gzip copy of the same external file feeds the compressed converter, which decodes it
    // through the codec from an open stream.
    try (OutputStream out = gzip.createOutputStream(fs.create(gz)))
    {
      // copyBytes with true closes both streams, which finishes the gzip data before the converter
      // opens the file.
      IOUtils.copyBytes(fs.open(external), out, 4096, true);
    }
    Path unzipped = new Path(dir.toString(), "unzipped.dmp");
    try (OutputStream out = fs.create(unzipped))
    {
      new FSDataPumpFileConverter.FSExtCompressedFileConverter(fs.open(gz), out, gzip, 1000)
        .convert();
    }
    assertInternal(unzipped, lengths);
    assertRows(rows(), read(new FSDataPumpReader(unzipped, conf), order, null));

    // an internal file has no trailer to convert from
    assertEquals("The dump file has no trailer", assertThrows(IOException.class, () ->
      new FSDataPumpFileConverter.FSExtUncompressedFileConverter(plain, conf, OutputStream
        .nullOutputStream(), 1000).convert()).getMessage());
  }

  @Test
  public void wrongMagicOrVersionIsRefused() throws Exception
  {
    // The untrimmed 10.2 file is the good base; each case changes one byte in a fresh copy of it.
    byte[] good = Files.readAllBytes(Paths.get(write(false, false, table()).toUri().getPath()));
    // The KUPDC header starts right after the padded KUPF header, so its offsets are counted from
    // here.
    int kupdc = (int)KupfHeader.getPaddedHeaderLength();
    Object[][] cases = {
      { 0, (byte)'X', "Invalid dump file" },                   // KUPF magic
      { 4, (byte)2, "Unsupported dump file version" },         // KUPF major version
      { kupdc, (byte)0, "Invalid dump file" },                 // KUPDC magic
      { kupdc + 4, (byte)20, "Unsupported dump file version" } // KUPDC version
    };
    for (Object[] c : cases)
    {
      byte[] bad = Arrays.copyOf(good, good.length);
      bad[(Integer)c[0]] = (Byte)c[1];
      java.nio.file.Path file = dir.resolve("bad.dmp");
      Files.write(file, bad);
      // The constructor already reads the headers, so the refusal comes before any row is read.
      IOException e = assertThrows(IOException.class,
                                   () -> new FSDataPumpReader(new Path(file.toString()), conf));
      assertEquals(c[2], e.getMessage());
    }
  }
}
