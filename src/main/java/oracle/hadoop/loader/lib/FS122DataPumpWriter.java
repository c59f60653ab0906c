package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import oracle.hadoop.loader.database.ITable;
import oracle.sql.CharacterSet;

/**
 * writes DataPump files.
 * The data is written directly to the final file, no 
 * tmp file is used.
 */
public class FS122DataPumpWriter extends FSDataPumpWriter {


  
  /**
   * Kept so that close() can write the header again with the final table data length and trailer
   * offset.
   */
  final KupfHeader.V5_1 kupfHdr;
  
  final long metaStreamLen;

  /**
   * see other constructor
   * @param trimTrailingNulls
   * @param out
   * @param tally
   * @param jobVer
   * @param oracleCharacterset
   * @param tableMetadata
   * @param createDateCalendar
   * @param langName
   * @param platform
   * @param writerBanner
   * @throws IOException
   */
  public FS122DataPumpWriter(final boolean trimTrailingNulls, 
      final DataOutputStream out, final GranuleMaker tally,
      final String jobVer,
      final CharacterSet oracleCharacterset, 
      final String tableMetadata,
      Calendar createDateCalendar,
      final String langName,
      final String platform,
      final String writerBanner) throws IOException 
  {

    this(trimTrailingNulls, out, tally, jobVer, oracleCharacterset, 
        tableMetadata, createDateCalendar, langName, platform, writerBanner,
        null);
  }
  
  /**
   * 
   * @param trimTrailingNulls
   * @param out
   * @param tally
   * @param jobVer
   * @param oracleCharacterset
   * @param tableMetadata
   * @param createDateCalendar
   * @param langName
   * @param platform
   * @param writerBanner
   * @param table may be null
   * @throws IOException
   */
  public FS122DataPumpWriter(final boolean trimTrailingNulls, 
      final DataOutputStream out, final GranuleMaker tally,
      final String jobVer,
      final CharacterSet oracleCharacterset, 
      final String tableMetadata,
      Calendar createDateCalendar,
      final String langName,
      final String platform,
      final String writerBanner,
      final ITable table) throws IOException {

    super(out, 
        (null == table)? new DataPumpRowWriter.FastRowPieceEncoder(trimTrailingNulls) :
          DataPumpRowWriter.getInstance(table, trimTrailingNulls), 
          tally); 


    // Both headers are written here, before any rows, while the table data length is still
    // unknown. close() writes them again at the end of the file with the real values.
    final KupdcHeader.V11 kupdcHdr = new KupdcHeader.V11();
    kupfHdr =  new KupfHeader.V5_1(oracleCharacterset, 
                  createDateCalendar, 
                  kupdcHdr, platform, langName, jobVer);
    kupfHdr.setGrinField(writerBanner);
    kupfHdr.write(out, true);
    kupdcHdr.write(out, true);
  
    final byte[] metaDataBytes ;
    metaDataBytes = oracleCharacterset.convertWithReplacement(tableMetadata);

    // 2 bytes for the charset id plus the encoded metadata bytes; the padding and setMetaDataLen
    // below use this value.
    metaStreamLen = 2 + metaDataBytes.length;

    // write the charset id, followed by the metadata.  This would be the
    // info stream which contains that information.

    out.writeShort(oracleCharacterset.getOracleId());
    out.write(metaDataBytes);
    // ensures that the meta stream and offset is padded to 8 bytes
    writePadding(out, DataPumpUtils.get8Padding(metaStreamLen));

    kupdcHdr.setMetaDataLen(metaStreamLen);
    
  }
  
  

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.lib.FSDataPumpWriter#write(byte[][])
   */
  @Override
  public void write(byte[][] columns) throws IOException {
    // Rows are written straight to out, after the padded metadata written by the constructor.
    rowWriter.writeRowPieces(columns, out, tally);
  }
  

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.lib.FSDataPumpWriter#close(boolean, java.lang.Runnable)
   */
  @Override
  public void close(boolean closeOut, final Runnable progressCallback) 
      throws IOException {
    // There is no temporary file to copy, so the progress callback is not used.
    close(closeOut);
  }


  /* (non-Javadoc)
   * @see oracle.hadoop.loader.lib.FSDataPumpWriter#close(boolean)
   */
  @Override
  public void close(boolean closeOut) throws IOException {
    try {
      // determine the total length of the table data
      final long dataStreamLength = tally.getTotalLength();

      // determine the length of the granule directory that is appended
      // to the data
      final long granuleDirLen = 8 * tally.getGranuleOffsets().length;


      // ensure that we pad to the next 8-byte boundary before appending
      // 64bit granule directory entries
      KupdcHeader.V11 kupdc = new KupdcHeader.V11(metaStreamLen, dataStreamLength, granuleDirLen);
      // The data stream is padded to 8 bytes so the 64-bit granule directory entries start
      // aligned.
      writePadding(out, kupdc.getDataStream8Padding());

      // now write the granule directory
      for (long offset : tally.getGranuleOffsets()) {
        out.writeLong(offset);
      }
      // The end of the granule directory is padded to a 4096-byte block boundary. The trailing
      // headers start at that boundary.
      long dirTrailerStart = kupdc.getGranDirStart() + kupdc.getGranDirLen();
      long padlen = DataPumpUtils.getBlockPaddingNeeded(dirTrailerStart);
      writePadding(out, padlen);
      kupfHdr.setTableDataLen(kupdc);
      // getBlocksNeededInBytes(dirTrailerStart) equals dirTrailerStart + padlen, the position
      // where the headers below are written, provided kupdc's offsets match the bytes actually
      // written.
      kupfHdr.setTblTrailerOffset(
          DataPumpUtils.getBlocksNeededInBytes(dirTrailerStart));
      
      // write the headers again with the updated table data length and
      // the offset to the trailing kupf block.
      kupdc.write(out, true);
      kupfHdr.write(out, true);
    }
    finally { 
      if (closeOut && out != null) {
        try {
          out.close();
        } catch (IOException ise) {
          // nothing to be done;
        }
      }
    }
  }



  
}
