package oracle.hadoop.loader.lib;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A field at a fixed offset of a header held in a ByteBuffer. Fields are laid out one after the
 * other: each begins at the end of the one before it. Numbers are big-endian, as a DataOutput
 * writes them.
 */
public abstract class ByteBufferField
{
  protected final int offset;
  protected final int length;

  protected ByteBufferField(int offset, int length)
  {
    this.offset = offset;
    this.length = length;
  }

  /** @return the offset of the first byte after this field */
  public int getEnd()
  {
    return offset + length;
  }

  /** A field of a fixed number of bytes. */
  public static class ByteArray extends ByteBufferField
  {
    public ByteArray(int offset, int length)
    {
      super(offset, length);
    }

    /** @return whether the field holds exactly the given bytes */
    public boolean equals(ByteBuffer bb, byte[] bytes)
    {
      return Arrays.equals(get(bb), bytes);
    }

    /** @return a copy of the field's bytes */
    public byte[] get(ByteBuffer bb)
    {
      byte[] bytes = new byte[length];
      for (int i = 0; i < length; i++)
        bytes[i] = bb.get(offset + i);
      return bytes;
    }

    /** Sets the field to the given bytes, cut to the field's length or padded with zeros. */
    public void set(ByteBuffer bb, byte[] bytes)
    {
      for (int i = 0; i < length; i++)
        bb.put(offset + i, i < bytes.length ? bytes[i] : 0);
    }
  }

  /** An unsigned byte. */
  public static class Ub1 extends ByteBufferField
  {
    public Ub1(int offset)
    {
      super(offset, 1);
    }

    public byte getByte(ByteBuffer bb)
    {
      return bb.get(offset);
    }

    public int getUnsigned(ByteBuffer bb)
    {
      return getByte(bb) & 0xFF;
    }

    public void set(ByteBuffer bb, byte value)
    {
      bb.put(offset, value);
    }
  }

  /** An unsigned two-byte number. */
  public static class Ub2 extends ByteBufferField
  {
    public Ub2(int offset)
    {
      super(offset, 2);
    }

    public int getUnsigned(ByteBuffer bb)
    {
      return bb.getShort(offset) & 0xFFFF;
    }

    public void set(ByteBuffer bb, int value)
    {
      bb.putShort(offset, (short)value);
    }
  }

  /** An eight-byte number. */
  public static class Ub8 extends ByteBufferField
  {
    public Ub8(int offset)
    {
      super(offset, 8);
    }

    public long get(ByteBuffer bb)
    {
      return bb.getLong(offset);
    }

    public void set(ByteBuffer bb, long value)
    {
      bb.putLong(offset, value);
    }
  }
}
