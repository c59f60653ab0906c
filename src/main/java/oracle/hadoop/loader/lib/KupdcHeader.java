/*
 * Parses and builds the fixed-size header at the start of a dump file, with each header field
 * stored at a fixed offset in one byte buffer. getKupdcHeader reads only the magic-and-version
 * prefix, then passes that prefix and the rest of the stream to the matching subclass constructor.
 * That constructor reads the remaining header bytes and checks magic, version and flags. V10 can
 * also build a header from section lengths, placing the sections after the block-padded header.
 * V11 reuses V10's layout with its own version number and a trailer flag.
 */
package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class KupdcHeader
{
  private static final short V10_VERS_KUPDCHDR = 10;
  private static final short V11_VERS_KUPDCHDR = 11;
  private static final short V20_VERS_KUPDCHDR = 20;
  /**
   * Bit masks tested against the single flags byte; each is a distinct bit, so several can be set
   * at once.
   */
  public static final byte HDRMETA_RD_KUPDCHDR = 1;
  public static final byte SEQ_FILE_FLAGS_KUPDCHDR = 2;
  public static final byte CMPSTREAM_KUPDCHDR = 4;
  public static final byte ENCSTREAM_KUPDCHDR = 8;
  public static final byte HDPTL_KUPDCHDR = 16;

  public static KupdcHeader getKupdcHeader(DataInput input)
    throws IOException
  {
    // read just enough bytes to see the version, the chosen header reads the rest
    byte[] prefix = new byte[V10.VERSION_KUPDCHDR.getEnd()];
    input.readFully(prefix);
    ByteBuffer buffer = ByteBuffer.wrap(prefix);
    // The version is a one-byte field read unsigned, so only values 10, 11 and 20 can match a case
    // below.
    short version = (short)V10.VERSION_KUPDCHDR.getUnsigned(buffer);
    switch (version)
    {
    case V10_VERS_KUPDCHDR:
      return new V10(prefix, input);
    case V11_VERS_KUPDCHDR:
      return new V11(prefix, input);
    // Version 20 is recognised but rejected with its own message, separate from unknown versions.
    case V20_VERS_KUPDCHDR:
      throw new IOException("Unsupported dump file version");
    }
    throw new IOException("Invalid dump file or unsupported version");
  }

  public abstract long getMetaDataStart();

  public abstract long getMetaDataLen();

  public abstract long getDataStreamStart();

  public abstract long getDataStreamLen();

  public abstract long getGranDirStart();

  public abstract long getGranDirLen();

  public abstract byte getFlags();

  /**
   * Default is no trailer; V11 overrides this to follow the stored trailer flag.
   */
  public boolean needsTrailer()
  {
    return false;
  }

  public void disableTrailer()
  {
  }

  public abstract void write(DataOutput output, boolean pad)
    throws IOException;

  public abstract int getHeaderLength();

  /**
   * Rounds the packed header length up to whole blocks, which is where the metadata section begins
   * in newly built headers.
   */
  public long getPaddedHeaderLength()
  {
    return DataPumpUtils.getBlocksNeededInBytes(this.getHeaderLength());
  }

  public static class V10 extends KupdcHeader
  {
    /**
     * Each field starts at the previous field's end, so the declaration order here is the byte
     * layout of the header.
     */
    private static final ByteBufferField.ByteArray MAGIC_KUPDCHDR = new ByteBufferField.ByteArray(0, 4);
    private static final ByteBufferField.Ub1 VERSION_KUPDCHDR = new ByteBufferField.Ub1(MAGIC_KUPDCHDR.getEnd());
    private static final ByteBufferField.Ub1 FLAGS_KUPDCHDR = new ByteBufferField.Ub1(VERSION_KUPDCHDR.getEnd());
    private static final ByteBufferField.Ub8 METADATALEN_KUPDCHDR = new ByteBufferField.Ub8(FLAGS_KUPDCHDR.getEnd());
    private static final ByteBufferField.Ub8 METADATASTART_KUPDCHDR = new ByteBufferField.Ub8(METADATALEN_KUPDCHDR.getEnd());
    private static final ByteBufferField.Ub8 DATASTREAMLEN_KUPDCHDR = new ByteBufferField.Ub8(METADATASTART_KUPDCHDR.getEnd());
    private static final ByteBufferField.Ub8 DATASTREAMSTART_KUPDCHDR = new ByteBufferField.Ub8(DATASTREAMLEN_KUPDCHDR.getEnd());
    private static final ByteBufferField.Ub8 GRANDIRLEN_KUPDCHDR = new ByteBufferField.Ub8(DATASTREAMSTART_KUPDCHDR.getEnd());
    private static final ByteBufferField.Ub8 GRANDIRSTART_KUPDCHDR = new ByteBufferField.Ub8(GRANDIRLEN_KUPDCHDR.getEnd());
    /**
     * The header length is the end of the last field, so there are no gaps inside the packed
     * header.
     */
    private static final int V10_PACKED_LEN_KUPDCHDR = GRANDIRSTART_KUPDCHDR.getEnd();
    private static final byte[] MAGIC_NUMBER_KUPDCHDR = { -1, -1, 36, 36 };
    /**
     * Holds the whole header; getters and setters work on it in place, and write emits its backing
     * array unchanged.
     */
    private final ByteBuffer bb;

    /**
     * The prefix bytes were already consumed from input, so they are copied in and only the
     * remainder is read; a null prefix means the whole header is read from input.
     */
    public V10(byte[] prefix, DataInput input)
      throws IOException
    {
      byte[] header = new byte[this.getHeaderLength()];
      int copied = 0;
      if (prefix != null)
      {
        copied = Math.min(prefix.length, header.length);
        System.arraycopy(prefix, 0, header, 0, copied);
      }
      if (copied < header.length)
        input.readFully(header, copied, header.length - copied);
      this.bb = ByteBuffer.wrap(header);
      if (!MAGIC_KUPDCHDR.equals(this.bb, MAGIC_NUMBER_KUPDCHDR))
        throw new IOException("Invalid dump file");
      // getVersion is overridden, so a V11 instance requires the stored byte to be 11 even though
      // the parsing code is shared.
      if (VERSION_KUPDCHDR.getUnsigned(this.bb) != this.getVersion())
        throw new IOException("Invalid version");
      // Compressed or encrypted streams fail here with an unchecked exception rather than an
      // IOException.
      this.checkFlags();
    }

    /**
     * Metadata starts right after the block-padded header. Each later section starts at the
     * previous section's end, passed through roundUp8. The flags byte stays zero because
     * ByteBuffer.allocate zero-fills.
     */
    public V10(long metaDataLen, long dataStreamLen, long granDirLen)
    {
      long metaDataStart = DataPumpUtils.getBlocksNeededInBytes(this.getHeaderLength());
      long dataStreamStart = DataPumpUtils.roundUp8(metaDataStart + metaDataLen);
      long granDirStart = DataPumpUtils.roundUp8(dataStreamStart + dataStreamLen);
      this.bb = ByteBuffer.allocate(this.getHeaderLength());
      MAGIC_KUPDCHDR.set(this.bb, MAGIC_NUMBER_KUPDCHDR);
      VERSION_KUPDCHDR.set(this.bb, (byte)this.getVersion());
      METADATALEN_KUPDCHDR.set(this.bb, metaDataLen);
      METADATASTART_KUPDCHDR.set(this.bb, metaDataStart);
      DATASTREAMLEN_KUPDCHDR.set(this.bb, dataStreamLen);
      DATASTREAMSTART_KUPDCHDR.set(this.bb, dataStreamStart);
      GRANDIRLEN_KUPDCHDR.set(this.bb, granDirLen);
      GRANDIRSTART_KUPDCHDR.set(this.bb, granDirStart);
    }

    /**
     * With pad set, zero bytes are appended up to the block boundary. The written metadata then
     * begins at getPaddedHeaderLength, matching the start stored by the length-based constructor.
     */
    public void write(DataOutput output, boolean pad)
      throws IOException
    {
      output.write(this.bb.array());
      if (pad)
      {
        long padding = DataPumpUtils.getBlockPaddingNeeded(this.getHeaderLength());
        for (long n = 0L; n < padding; n += 1L)
          output.writeByte(0);
      }
    }

    protected void checkFlags()
    {
      byte flags = this.getFlags();
      if ((flags & CMPSTREAM_KUPDCHDR) != 0)
        throw new UnsupportedOperationException("Compression not supported");
      if ((flags & ENCSTREAM_KUPDCHDR) != 0)
        throw new UnsupportedOperationException("Encryption not supported");
    }

    public byte getFlags()
    {
      return FLAGS_KUPDCHDR.getByte(this.bb);
    }

    protected void setFlags(byte flags)
    {
      FLAGS_KUPDCHDR.set(this.bb, flags);
    }

    /**
     * ORs the bit into the stored flags, leaving other bits unchanged.
     */
    protected void setFlag(byte flag)
    {
      this.setFlags((byte)(this.getFlags() | flag));
    }

    protected void clearFlag(byte flag)
    {
      // For example, flags 0x15 with flag 0x10 gives 0x05.
      this.setFlags((byte)(this.getFlags() & ~flag));
    }

    public long getMetaDataStart()
    {
      return METADATASTART_KUPDCHDR.get(this.bb);
    }

    public long getMetaDataLen()
    {
      return METADATALEN_KUPDCHDR.get(this.bb);
    }

    /**
     * Only the length changes; the data stream and granule directory starts are not recomputed, so
     * they keep their earlier values.
     */
    public void setMetaDataLen(long metaDataLen)
    {
      METADATALEN_KUPDCHDR.set(this.bb, metaDataLen);
    }

    public long getDataStreamStart()
    {
      return DATASTREAMSTART_KUPDCHDR.get(this.bb);
    }

    public long getDataStreamLen()
    {
      return DATASTREAMLEN_KUPDCHDR.get(this.bb);
    }

    public long getGranDirStart()
    {
      return GRANDIRSTART_KUPDCHDR.get(this.bb);
    }

    public long getGranDirLen()
    {
      return GRANDIRLEN_KUPDCHDR.get(this.bb);
    }

    /**
     * Padding after the metadata end, computed by get8Padding from the stored start and length;
     * the two sections below work the same way.
     */
    public int getMetaData8Padding()
    {
      return DataPumpUtils.get8Padding(this.getMetaDataStart() + this.getMetaDataLen());
    }

    public int getDataStream8Padding()
    {
      return DataPumpUtils.get8Padding(this.getDataStreamStart() + this.getDataStreamLen());
    }

    public int getGranDir8Padding()
    {
      return DataPumpUtils.get8Padding(this.getGranDirStart() + this.getGranDirLen());
    }

    /**
     * Both constructors call this, so a subclass changes the version that is both checked on read
     * and written on build.
     */
    public int getVersion()
    {
      return V10_VERS_KUPDCHDR;
    }

    public int getHeaderLength()
    {
      return V10_PACKED_LEN_KUPDCHDR;
    }
  }

  public static class V11 extends KupdcHeader.V10
  {
    public V11(byte[] prefix, DataInput input)
      throws IOException
    {
      super(prefix, input);
    }

    /**
     * Sets the trailer bit after the superclass constructor has written a zero flags byte.
     */
    public V11(long metaDataLen, long dataStreamLen, long granDirLen)
    {
      super(metaDataLen, dataStreamLen, granDirLen);
      this.setFlag(HDPTL_KUPDCHDR);
    }

    /**
     * Builds a header whose three section lengths are all zero.
     */
    public V11()
    {
      super(0L, 0L, 0L);
      this.setFlag(HDPTL_KUPDCHDR);
    }

    public int getVersion()
    {
      return V11_VERS_KUPDCHDR;
    }

    /**
     * A parsed header reports whatever trailer bit the file stored, not a fixed answer.
     */
    public boolean needsTrailer()
    {
      return (this.getFlags() & HDPTL_KUPDCHDR) != 0;
    }

    /**
     * Clears the bit in the buffer only; the change reaches the output on the next write.
     */
    public void disableTrailer()
    {
      this.clearFlag(HDPTL_KUPDCHDR);
    }
  }
}
