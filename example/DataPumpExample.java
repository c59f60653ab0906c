/*
 * Turns each row argument into column bytes and hands the same row to two dump writers, then makes
 * converted copies of the FS122 dump and reads all four files back. The list dbColumns is shared
 * between writing and reading. Its entry for each column decides both how a text value is encoded
 * and how stored bytes are decoded for printing. The converters and readers run only after both
 * writers have been closed.
 */
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.database.DBColumn;
import oracle.hadoop.loader.database.DBColumnFactory;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.lib.DPColumnOrder;
import oracle.hadoop.loader.lib.DataPumpRowReader;
import oracle.hadoop.loader.lib.FS102DataPumpWriter;
import oracle.hadoop.loader.lib.FS122DataPumpWriter;
import oracle.hadoop.loader.lib.FSDataPumpFileConverter;
import oracle.hadoop.loader.lib.FSDataPumpReader;
import oracle.hadoop.loader.lib.FSDataPumpWriter;
import oracle.hadoop.loader.lib.MaxSizeGranuleMaker;
import oracle.hadoop.loader.lib.RefColDesc;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.NLSContext;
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

/**
 * Writes the given rows of the table that a table metadata file describes into dump files with
 * both writers, reads them back, and converts the FS122 file, plain and gzip-compressed.
 *
 * Arguments: the table metadata file, an output directory, then one argument per row with the
 * column values separated by '|' (an empty value is a null).
 */
public class DataPumpExample
{
  public static void main(String[] args) throws Exception
  {
    Configuration conf = new Configuration();
    conf.set(OraLoaderConf.PROPERTY.TABLE_METADATA_FILE.toString(), args[0]);
    Path dir = new Path(args[1]);
    FileSystem fs = dir.getFileSystem(conf);
    // Deletes the output directory recursively, so every run starts from an empty directory.
    fs.delete(dir, true);

    LoaderMetadata metadata = new LoaderMetadata(conf);
    Table table = metadata.getDBMetadata().getTable();
    NLSContext nls = metadata.getDBMetadata().getNLSContext();
    // This character set encodes the values of LOB columns on write and decodes them on read.
    CharacterSet charset = CharacterSet.make(nls.getCharacterSetId());
    List<Column> columns = table.getColumns();
    List<DBColumn> dbColumns = new ArrayList<>();
    // Keeps one entry per column, so an index into dbColumns is also an index into columns. The
    // entry is null for LOB columns, and those values skip the DBColumn conversion.
    for (Column column : columns)
      dbColumns.add(column.isLobType() ? null
                    : DBColumnFactory.createColumn(nls.getDBContext(), column));
    // The metadata file is read a second time, as UTF-8 text through java.nio, and both writers
    // are given the text.
    String tableMetadata = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");

    Path fs122 = new Path(dir, "events122.dmp");
    Path fs102 = new Path(dir, "events102.dmp");
    FSDataPumpWriter[] writers = {
      new FS122DataPumpWriter(true, fs.create(fs122), new MaxSizeGranuleMaker(40), "12.2.0",
                              charset, tableMetadata, Calendar.getInstance(), "AMERICAN",
                              "x86_64/Linux 2.4.xx", "DataPumpExample", table),
      new FS102DataPumpWriter(false, fs.create(fs102), conf, new Path(dir, "events102.tmp"),
                              new MaxSizeGranuleMaker(40), "10.2.0", charset, tableMetadata,
                              Calendar.getInstance(), "AMERICAN", "x86_64/Linux 2.4.xx",
                              "DataPumpExample", table) };
    for (int r = 2; r < args.length; r++)
    {
      // The '|' is escaped because split takes a regular expression. A limit of -1 keeps trailing
      // empty strings, so "7|a|" gives ["7", "a", ""].
      String[] values = args[r].split("\\|", -1);
      // Every entry starts as null, and a column whose value is empty or missing stays null for
      // the writers.
      byte[][] row = new byte[columns.size()][];
      // With three columns, "5|x" fills two entries and leaves the third null. Values beyond the
      // column count are ignored.
      for (int c = 0; c < row.length && c < values.length; c++)
      {
        if (values[c].isEmpty())
          continue;
        if (dbColumns.get(c) == null)
          row[c] = charset.convertWithReplacement(values[c]);
        else
        {
          // Every row reuses the same DBColumn, so its bytes are taken right after setValue,
          // before the next row overwrites it.
          dbColumns.get(c).setValue(new InputField(columns.get(c).getName(), values[c]));
          row[c] = dbColumns.get(c).getBytes();
        }
      }
      // Both writers receive the same row array.
      for (FSDataPumpWriter writer : writers)
        writer.write(row);
    }
    // Each writer is closed before any later step opens its file.
    for (FSDataPumpWriter writer : writers)
      writer.close(true);

    Path plain = new Path(dir, "events122-converted.dmp");
    try (OutputStream out = fs.create(plain))
    {
      new FSDataPumpFileConverter.FSExtUncompressedFileConverter(fs122, conf, out, 4096).convert();
    }
    // The codec is made through ReflectionUtils so that it is given conf.
    CompressionCodec gzip = ReflectionUtils.newInstance(GzipCodec.class, conf);
    Path gz = new Path(dir, "events122.dmp.gz");
    try (OutputStream out = gzip.createOutputStream(fs.create(gz)))
    {
      IOUtils.copyBytes(fs.open(fs122), out, 4096, true);
    }
    Path unzipped = new Path(dir, "events122-gz-converted.dmp");
    try (OutputStream out = fs.create(unzipped))
    {
      new FSDataPumpFileConverter.FSExtCompressedFileConverter(fs.open(gz), out, gzip, 4096)
        .convert();
    }

    DPColumnOrder order = DPColumnOrder.getInstance(table);
    // The two written dumps and the two converted copies are printed the same way, so their rows
    // can be compared.
    for (Path file : new Path[] { fs122, fs102, plain, unzipped })
    {
      FSDataPumpReader reader = new FSDataPumpReader(file, conf);
      System.out.printf("== %s (%d bytes): %s, written by %s, %d bytes of data, %d granules%n",
                        file.getName(), fs.getFileStatus(file).getLen(),
                        reader.getKupfHeader().getClass().getSimpleName(),
                        reader.getKupfHeader().getGrinField(),
                        reader.getKupdcHeader().getDataStreamLen(),
                        reader.getGranuleOffsets().length);
      DataPumpRowReader row;
      // nextRow returns null after the last row of the file.
      while ((row = reader.nextRow(RefColDesc.getInstance(null))) != null)
      {
        StringBuilder line = new StringBuilder();
        for (int c = 0; c < columns.size(); c++)
        {
          // A null buffer means the column is null.
          ByteBuffer bb = row.getColumn(order.getDataColumnIndex(c));
          byte[] bytes = null;
          if (bb != null)
          {
            // Copies the buffer's remaining bytes, so the array has exactly the column's length.
            bytes = new byte[bb.remaining()];
            bb.get(bytes);
          }
          line.append(c == 0 ? "" : " | ").append(columns.get(c).getName()).append('=');
          if (bytes == null)
            line.append("null");
          else if (dbColumns.get(c) == null)
            line.append(charset.toString(bytes, 0, bytes.length));
          else
          {
            // Decodes the bytes with the same DBColumn that encoded the column on write, then
            // appends its string form.
            dbColumns.get(c).setBytes(bytes);
            line.append(dbColumns.get(c));
          }
        }
        System.out.println(line);
      }
      // Each reader is closed once its rows have been printed.
      reader.close();
    }
  }
}
