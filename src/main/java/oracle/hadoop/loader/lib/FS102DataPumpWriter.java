package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import oracle.hadoop.loader.database.ITable;
import oracle.sql.CharacterSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Writes a version 10 style dump file. The header needs the total data length, so rows are first
 * written to tmpFile. close() then writes the header and metadata to out and copies tmpFile after
 * them.
 */
public class FS102DataPumpWriter extends FSDataPumpWriter {

  final DataOutputStream tmpOut;
  final Configuration conf;
  final Path tmpFile;

  final CharacterSet oracleCharacterset;
  final String tableMetadata;
  final String langName;
  final String platform;
  final String jobVer;
  final String writerBanner;
  final Calendar createDateCalendar;
  
  
  
  public FS102DataPumpWriter(final boolean trimTrailingNulls, 
      final DataOutputStream out,
      final Configuration conf, final Path tmpFile, 
      final GranuleMaker tally,
      final String jobVer,
      final CharacterSet oracleCharacterset, 
      final String tableMetadata,
      Calendar createDateCalendar,
      final String langName,
      final String platform,
      final String writerBanner) throws IOException 
   {
    this(trimTrailingNulls, out, conf, tmpFile, tally, jobVer, oracleCharacterset,
       tableMetadata, createDateCalendar, langName, platform, writerBanner,
        null);
   }


  
  public FS102DataPumpWriter(final boolean trimTrailingNulls, 
      final DataOutputStream out,
      final Configuration conf, final Path tmpFile, 
      final GranuleMaker tally,
      final String jobVer,
      final CharacterSet oracleCharacterset, 
      final String tableMetadata,
      Calendar createDateCalendar,
      final String langName,
      final String platform,
      final String writerBanner,
      ITable table) throws IOException 
   {
   
    // With no table there is no LOB check, and the fast encoder is always used.
    super(out, 
        (null == table)? new DataPumpRowWriter.FastRowPieceEncoder(trimTrailingNulls) :
          DataPumpRowWriter.getInstance(table, trimTrailingNulls), 
          tally); 
    
    this.oracleCharacterset   = oracleCharacterset;
    this.tableMetadata        = tableMetadata;
    this.langName             = langName;
    this.platform             = platform;
    this.jobVer               = jobVer;
    this.writerBanner         = writerBanner;
    this.createDateCalendar   = createDateCalendar;
    
    this.conf                 = conf;
    // tmpFile is created in the constructor with replication 1; close() deletes it after copying.
    this.tmpFile              = tmpFile;

    // create the tmp file immediately

    tmpOut = tmpFile.getFileSystem(conf).create(tmpFile, (short)1);
  }
  

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.lib.FSDataPumpWriter#write(byte[][])
   */
  @Override
  public void write(byte[][] columns) throws IOException {
    // Rows go to the temporary file, not to out. The tally records each row's length for the
    // header built in close().
    rowWriter.writeRowPieces(columns, tmpOut, tally);
  }
  
  
  /**
   *  Closes the file and writes the dump file header in an extra portable format.
   *  This also writes the granule directory.
   */
  @Override
  public void close(boolean closeOut) throws IOException {
    close(closeOut, null);
  }

  
  /* (non-Javadoc)
   * @see oracle.hadoop.loader.lib.FSDataPumpWriter#close(boolean, java.lang.Runnable)
   */
  @Override
  public void close(boolean closeOut, final Runnable progressCallback) 
      throws IOException {
    
    InputStream tmpIn = null;
    try {
      // tmpOut must be closed before tmpFile is reopened for reading, so that every row written so
      // far is included.
      tmpOut.close();

      // writer the dump file header with the extra information to be portable.
      // then write the blocks needed for padding the metadata
      //
      final byte[] metaDataBytes = oracleCharacterset
          .convertWithReplacement(tableMetadata);

      // The info stream is a 2-byte charset id followed by the encoded metadata. The writeShort
      // and write below must match this length.
      final long infoLen = 2 + metaDataBytes.length;

      // determine the total length of the table data
      final long dataStreamLength = tally.getTotalLength();

      // determine the length of the granule directory that is appended
      // to the data
      final long granuleDirLen = 8 * tally.getGranuleOffsets().length;

      // kupdc Header is used for either 10 or 11 headers. we use 10 for 
      // FS now.
      KupdcHeader.V10 kupdc = new KupdcHeader.V10(
          infoLen, dataStreamLength, granuleDirLen);
      
      // use a KUPF version 1.1 header for portability
      
      KupfHeader.V1_1 kupfUniversal =  new KupfHeader.V1_1(oracleCharacterset, 
                    createDateCalendar, 
                    kupdc, platform, langName, jobVer);
      // Write order: kupf header, kupdc header, charset id, metadata, then padding to 8 bytes. The
      // lengths in kupdc come from the tally, so no rows may be written after close starts.
      kupfUniversal.setGrinField(writerBanner);
      kupfUniversal.write(out, true);
      kupdc.write(out, true);
      out.writeShort(oracleCharacterset.getOracleId());
      out.write(metaDataBytes);
      writePadding(out, kupdc.getMetaData8Padding());

      // Now out points to the first content byte

      // copy the content of the temp file to the output
      tmpIn = tmpFile.getFileSystem(conf).open(tmpFile);
      // The copied bytes become the data stream. Its length must equal tally.getTotalLength(), or
      // the header offsets will be wrong.
      copyBytes(tmpIn, out, conf, progressCallback);
      // ensure that we pad to the next 8-byte boundary
      writePadding(out, kupdc.getDataStream8Padding());

      // now the end of the data stream is reached - remove the tmpFile
      tmpFile.getFileSystem(conf).delete(tmpFile, false); // non recursive
      // delete
      // now write the granule directory
      for (long offset : tally.getGranuleOffsets()) {
        // Each offset takes 8 bytes, which matches granuleDirLen = 8 * number of offsets.
        out.writeLong(offset);
      }
      // The file is padded to the next 4096-byte block after the granule directory. Example: a
      // directory ending at byte 10000 gets 2288 zero bytes.
      long dirTrailerStart = kupdc.getGranDirStart() + kupdc.getGranDirLen();
      long padlen = DataPumpUtils.getBlockPaddingNeeded(dirTrailerStart);
      writePadding(out, padlen);
    }
    finally { 
      // out is closed only when closeOut is set. An IOException from that close is ignored so it
      // cannot replace an exception thrown in the try block.
      if (tmpIn != null) {
        tmpIn.close();
      }
      if (closeOut && out != null) {
        try {
          out.close();
        } catch (IOException ise) {
          // nothing to be done;
        }
      }
    }
  }

 
  /**
   * Copies from one stream to another.
   * 
   * @param in InputStream to read from
   * @param out OutputStream to write to
   * @param conf the Configuration object
   * @param progressCallback an optional callback to report progress when
   * writing. Can be null.
   * @throws IOException
   */
  private static void copyBytes(InputStream in, OutputStream out,
      Configuration conf, final Runnable progressCallback)
      throws IOException {
    // The copy buffer size comes from io.file.buffer.size and defaults to 4096 bytes.
    copyBytes(in, out, conf.getInt("io.file.buffer.size", 4096),
        progressCallback);
  }

  
  private static void copyBytes(InputStream in, OutputStream out, int buffSize,
      final Runnable progressCallback)
  throws IOException {
    byte[] buf = new byte[buffSize];
    // read returns -1 at end of stream. The callback runs once after each chunk is written.
    int bytesRead = in.read(buf);
    while (bytesRead >= 0) {
      out.write(buf, 0, bytesRead);
      bytesRead = in.read(buf);
      if (progressCallback != null) {
        progressCallback.run();
      }
    }
  }
}
