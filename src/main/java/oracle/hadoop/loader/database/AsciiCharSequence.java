package oracle.hadoop.loader.database;

/**
 * A CharSequence view of bytes that are all ASCII, so that they can be parsed without decoding
 * them into a String.
 */
public class AsciiCharSequence implements CharSequence
{
  /** Thrown when the bytes are not all ASCII. */
  public static class AsciiException extends Exception
  {
    private static final long serialVersionUID = 1L;

    AsciiException(String message)
    {
      super(message);
    }
  }

  private final byte[] bytes;
  private final int offset;
  private final int length;

  /**
   * @param bytes the bytes
   * @param offset where the characters start
   * @param length the number of characters
   * @throws AsciiException if a byte is not ASCII
   */
  public AsciiCharSequence(byte[] bytes, int offset, int length) throws AsciiException
  {
    for (int i = offset; i < offset + length; i++)
    {
      if (bytes[i] < 0)
        throw new AsciiException("Not an ASCII byte at offset " + (i - offset));
    }
    this.bytes = bytes;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public int length()
  {
    return length;
  }

  @Override
  public char charAt(int index)
  {
    if (index < 0 || index >= length)
      throw new IndexOutOfBoundsException(Integer.toString(index));
    return (char)bytes[offset + index];
  }

  @Override
  public CharSequence subSequence(int start, int end)
  {
    return toString().substring(start, end);
  }

  @Override
  public String toString()
  {
    return new String(bytes, offset, length, java.nio.charset.StandardCharsets.US_ASCII);
  }
}
