package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.sql.CharacterSet;

/**
 * Reads a dump file: its headers, the table metadata, the granule directory, then the rows one
 * at a time. A file whose leading KUPDC header needs a trailer takes its lengths from the trailer
 * at its end.
 */
public class DataPumpReader<SI extends DataInput, SO extends DataOutput, C>
{
  private final PositionableDataInputStream in;
  private final KupfHeader kupfHeader;
  private final KupdcHeader kupdcHeader;
  private final int charsetId;
  private final String metaData;
  private final long[] granuleOffsets;
  /** The bytes of the data stream read so far. */
  private long dataRead = 0;

  /**
   * Opens the file and reads all but the rows.
   * @throws IOException if the file can't be read or is not a dump file of a known version
   */
  public DataPumpReader(DPFileDesc<SI, SO, C> fileDesc, C cfg)
    throws IOException
  {
    in = fileDesc.open(cfg);
    try
    {
      KupfHeader kupf = KupfHeader.read(in);
      KupdcHeader kupdc = readKupdcHeader(in);
      if (kupdc.needsTrailer())
      {
        in.seek(in.getLength() - getTrailerLength(kupdc));
        kupdc = readKupdcHeader(in);
        kupf = KupfHeader.read(in);
        checkTrailer(kupf, kupdc, in.getLength());
      }
      kupfHeader = kupf;
      kupdcHeader = kupdc;

      long kupdcStart = KupfHeader.getPaddedHeaderLength();
      in.seek(kupdcStart + kupdc.getMetaDataStart());
      charsetId = in.readUnsignedShort();
      byte[] metaDataBytes = new byte[(int)kupdc.getMetaDataLen() - 2];
      in.readFully(metaDataBytes);
      metaData = CharacterSet.make(charsetId).toString(metaDataBytes, 0, metaDataBytes.length);

      in.seek(kupdcStart + kupdc.getGranDirStart());
      granuleOffsets = new long[(int)(kupdc.getGranDirLen() / 8)];
      for (int i = 0; i < granuleOffsets.length; i++)
        granuleOffsets[i] = in.readLong();

      in.seek(kupdcStart + kupdc.getDataStreamStart());
    }
    catch (IOException | RuntimeException e)
    {
      in.close();
      throw e;
    }
  }

  /** Reads a KUPDC header and the padding after it. */
  static KupdcHeader readKupdcHeader(DataInput input)
    throws IOException
  {
    KupdcHeader kupdc = KupdcHeader.getKupdcHeader(input);
    input.skipBytes((int)(kupdc.getPaddedHeaderLength() - kupdc.getHeaderLength()));
    return kupdc;
  }

  /** @return the length of a trailer: a KUPDC header like kupdc and a KUPF header, padded */
  static long getTrailerLength(KupdcHeader kupdc)
  {
    return kupdc.getPaddedHeaderLength() + KupfHeader.getPaddedHeaderLength();
  }

  /**
   * @throws IOException if the trailer read from the end of a file of the given length does not
   * say that it begins there
   */
  static void checkTrailer(KupfHeader kupf, KupdcHeader kupdc, long fileLength)
    throws IOException
  {
    if (KupfHeader.getPaddedHeaderLength() + kupf.getTblTrailerOffset()
        != fileLength - getTrailerLength(kupdc))
      throw new IOException("Invalid dump file trailer");
  }

  /**
   * Reads the next row.
   * @param refColDesc the columns whose values the row keeps
   * @return the row, or null after the last row
   */
  public DataPumpRowReader nextRow(RefColDesc refColDesc)
    throws IOException
  {
    if (dataRead >= kupdcHeader.getDataStreamLen())
      return null;
    DataPumpRowReader row = new DataPumpRowReader(in::readFully, refColDesc);
    dataRead += row.getLength();
    return row;
  }

  public KupfHeader getKupfHeader()
  {
    return kupfHeader;
  }

  /** @return the KUPDC header with the file's real lengths */
  public KupdcHeader getKupdcHeader()
  {
    return kupdcHeader;
  }

  public int getCharsetId()
  {
    return charsetId;
  }

  /** @return the table metadata text */
  public String getMetaData()
  {
    return metaData;
  }

  /** @return the offset of each granule in the data stream */
  public long[] getGranuleOffsets()
  {
    return granuleOffsets;
  }

  public void close()
    throws IOException
  {
    in.close();
  }
}
