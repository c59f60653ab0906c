package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;

import oracle.sql.CharacterSet;

/**
 * The file header that begins a dump file, before the KUPDC header. It tells the character set,
 * when and where the file was made and by what, how long the table data is and, in a file with a
 * trailer, where the trailer begins (counted from the start of the KUPDC header). Version 1.1 is
 * written by writers that know the lengths up front, version 5.1 by those that write a trailer.
 */
public abstract class KupfHeader
{
  private static final ByteBufferField.ByteArray MAGIC_KUPF = new ByteBufferField.ByteArray(0, 4);
  private static final ByteBufferField.Ub1 MAJOR_KUPF = new ByteBufferField.Ub1(MAGIC_KUPF.getEnd());
  private static final ByteBufferField.Ub1 MINOR_KUPF = new ByteBufferField.Ub1(MAJOR_KUPF.getEnd());
  private static final ByteBufferField.Ub2 CHARSET_KUPF = new ByteBufferField.Ub2(MINOR_KUPF.getEnd());
  private static final ByteBufferField.Ub8 CREATEDATE_KUPF = new ByteBufferField.Ub8(CHARSET_KUPF.getEnd());
  private static final ByteBufferField.ByteArray PLATFORM_KUPF = new ByteBufferField.ByteArray(CREATEDATE_KUPF.getEnd(), 101);
  private static final ByteBufferField.ByteArray LANGNAME_KUPF = new ByteBufferField.ByteArray(PLATFORM_KUPF.getEnd(), 30);
  private static final ByteBufferField.ByteArray JOBVER_KUPF = new ByteBufferField.ByteArray(LANGNAME_KUPF.getEnd(), 30);
  private static final ByteBufferField.ByteArray GRIN_KUPF = new ByteBufferField.ByteArray(JOBVER_KUPF.getEnd(), 128);
  private static final ByteBufferField.Ub8 TBLDATALEN_KUPF = new ByteBufferField.Ub8(GRIN_KUPF.getEnd());
  private static final ByteBufferField.Ub8 TRAILEROFFSET_KUPF = new ByteBufferField.Ub8(TBLDATALEN_KUPF.getEnd());
  private static final int PACKED_LEN_KUPF = TRAILEROFFSET_KUPF.getEnd();
  private static final byte[] MAGIC_NUMBER_KUPF = { 'K', 'U', 'P', 'F' };

  private final ByteBuffer bb;
  private final CharacterSet charset;

  /**
   * A header for a new file.
   */
  protected KupfHeader(CharacterSet charset, Calendar createDate, KupdcHeader kupdc,
                       String platform, String langName, String jobVer)
  {
    this.charset = charset;
    this.bb = ByteBuffer.allocate(PACKED_LEN_KUPF);
    MAGIC_KUPF.set(bb, MAGIC_NUMBER_KUPF);
    MAJOR_KUPF.set(bb, (byte)getMajorVersion());
    MINOR_KUPF.set(bb, (byte)1);
    CHARSET_KUPF.set(bb, charset.getOracleId());
    CREATEDATE_KUPF.set(bb, createDate.getTimeInMillis());
    PLATFORM_KUPF.set(bb, charset.convertWithReplacement(platform));
    LANGNAME_KUPF.set(bb, charset.convertWithReplacement(langName));
    JOBVER_KUPF.set(bb, charset.convertWithReplacement(jobVer));
    setTableDataLen(kupdc);
  }

  private KupfHeader(ByteBuffer bb)
  {
    this.bb = bb;
    this.charset = CharacterSet.make(CHARSET_KUPF.getUnsigned(bb));
  }

  /**
   * Reads a header and the padding after it.
   * @throws IOException if the input is not a dump file, or of a version other than 1.1 or 5.1
   */
  public static KupfHeader read(DataInput input)
    throws IOException
  {
    ByteBuffer bb = ByteBuffer.allocate(PACKED_LEN_KUPF);
    input.readFully(bb.array());
    if (!MAGIC_KUPF.equals(bb, MAGIC_NUMBER_KUPF))
      throw new IOException("Invalid dump file");
    if (MINOR_KUPF.getUnsigned(bb) != 1)
      throw new IOException("Unsupported dump file version");
    KupfHeader header;
    switch (MAJOR_KUPF.getUnsigned(bb))
    {
    case 1:
      header = new V1_1(bb);
      break;
    case 5:
      header = new V5_1(bb);
      break;
    default:
      throw new IOException("Unsupported dump file version");
    }
    input.skipBytes((int)DataPumpUtils.getBlockPaddingNeeded(PACKED_LEN_KUPF));
    return header;
  }

  protected abstract int getMajorVersion();

  /** Sets the name of the program that writes the file. */
  public void setGrinField(String writerBanner)
  {
    GRIN_KUPF.set(bb, charset.convertWithReplacement(writerBanner));
  }

  /** @return the name of the program that wrote the file */
  public String getGrinField()
  {
    byte[] bytes = GRIN_KUPF.get(bb);
    int len = 0;
    while (len < bytes.length && bytes[len] != 0)
      len++;
    return charset.toString(bytes, 0, len);
  }

  /** Sets the table data length: from the start of the KUPDC header to the granule directory's end. */
  public void setTableDataLen(KupdcHeader kupdc)
  {
    TBLDATALEN_KUPF.set(bb, kupdc.getGranDirStart() + kupdc.getGranDirLen());
  }

  public long getTableDataLen()
  {
    return TBLDATALEN_KUPF.get(bb);
  }

  /** Sets where the trailer begins, counted from the start of the KUPDC header; 0 for none. */
  public void setTblTrailerOffset(long offset)
  {
    TRAILEROFFSET_KUPF.set(bb, offset);
  }

  public long getTblTrailerOffset()
  {
    return TRAILEROFFSET_KUPF.get(bb);
  }

  public static long getPaddedHeaderLength()
  {
    return DataPumpUtils.getBlocksNeededInBytes(PACKED_LEN_KUPF);
  }

  /**
   * Writes the header, and when pad is set, zeros up to the end of its block.
   */
  public void write(DataOutput output, boolean pad)
    throws IOException
  {
    output.write(bb.array());
    if (pad)
      output.write(new byte[(int)DataPumpUtils.getBlockPaddingNeeded(PACKED_LEN_KUPF)]);
  }

  public static class V1_1 extends KupfHeader
  {
    public V1_1(CharacterSet charset, Calendar createDate, KupdcHeader kupdc,
                String platform, String langName, String jobVer)
    {
      super(charset, createDate, kupdc, platform, langName, jobVer);
    }

    private V1_1(ByteBuffer bb)
    {
      super(bb);
    }

    protected int getMajorVersion()
    {
      return 1;
    }
  }

  public static class V5_1 extends KupfHeader
  {
    public V5_1(CharacterSet charset, Calendar createDate, KupdcHeader kupdc,
                String platform, String langName, String jobVer)
    {
      super(charset, createDate, kupdc, platform, langName, jobVer);
    }

    private V5_1(ByteBuffer bb)
    {
      super(bb);
    }

    protected int getMajorVersion()
    {
      return 5;
    }
  }
}
