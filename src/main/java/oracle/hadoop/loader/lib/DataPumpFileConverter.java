package oracle.hadoop.loader.lib;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts an external dump file, one whose real lengths are in a trailer at its end, into an
 * internal one: leading headers with the real lengths and no trailer flag, the same body, and no
 * trailer.
 */
public abstract class DataPumpFileConverter
{
  protected final OutputStream out;
  protected final int bufSize;

  protected DataPumpFileConverter(OutputStream out, int bufSize)
  {
    this.out = out;
    this.bufSize = bufSize;
  }

  /**
   * Writes the internal file to the output, which stays open.
   * @throws IOException if the input is not an external dump file
   */
  public abstract void convert() throws IOException;

  /**
   * Reads the leading headers of the input.
   * @return their length, which is also the trailer's
   * @throws IOException if they say that the file has no trailer
   */
  static int readLeadingHeaders(DataInput in)
    throws IOException
  {
    KupfHeader.read(in);
    KupdcHeader kupdc = DataPumpReader.readKupdcHeader(in);
    if (!kupdc.needsTrailer())
      throw new IOException("The dump file has no trailer");
    return (int)DataPumpReader.getTrailerLength(kupdc);
  }

  /**
   * Reads the trailer and writes the internal file's headers.
   * @param trailer the last bytes of the input
   * @param fileLength the input's length
   * @return the length of the body, between the leading headers and the trailer, which are
   * as long as each other
   */
  long writeHeaders(DataInput trailer, long fileLength)
    throws IOException
  {
    KupdcHeader kupdc = DataPumpReader.readKupdcHeader(trailer);
    KupfHeader kupf = KupfHeader.read(trailer);
    DataPumpReader.checkTrailer(kupf, kupdc, fileLength);
    kupdc.disableTrailer();
    kupf.setTblTrailerOffset(0L);
    DataOutputStream dos = new DataOutputStream(out);
    kupf.write(dos, true);
    kupdc.write(dos, true);
    dos.flush();
    return fileLength - 2 * DataPumpReader.getTrailerLength(kupdc);
  }

  /** Copies length bytes of the input to the output. */
  void copy(InputStream in, long length)
    throws IOException
  {
    byte[] buf = new byte[bufSize];
    while (length > 0)
    {
      int n = in.read(buf, 0, (int)Math.min(buf.length, length));
      if (n < 0)
        throw new IOException("Unexpected end of the dump file");
      out.write(buf, 0, n);
      length -= n;
    }
  }

  /**
   * Converts a file that can seek: reads the trailer at its end, then copies the body.
   */
  public static class ExtUncompressedFileConverter extends DataPumpFileConverter
  {
    private final PositionableDataInputStream in;

    public ExtUncompressedFileConverter(PositionableDataInputStream in, OutputStream out,
                                        int bufSize)
    {
      super(out, bufSize);
      this.in = in;
    }

    @Override
    public void convert()
      throws IOException
    {
      try
      {
        int headersLength = readLeadingHeaders(in);
        in.seek(in.getLength() - headersLength);
        long bodyLength = writeHeaders(in, in.getLength());
        in.seek(headersLength);
        copy(in, bodyLength);
      }
      finally
      {
        in.close();
      }
    }
  }

  /**
   * Converts a compressed file, which can only be read from its start: reads it once to reach
   * the trailer, then from its start again to copy the body.
   */
  public abstract static class ExtCompressedFileConverter extends DataPumpFileConverter
  {
    protected ExtCompressedFileConverter(OutputStream out, int bufSize)
    {
      super(out, bufSize);
    }

    /** @return the uncompressed bytes of the file, from where it was last started */
    protected abstract InputStream getUncompressedInputStream();

    /** Makes the uncompressed stream start again at the file's first byte. */
    protected abstract void restartInputStream() throws IOException;

    @Override
    public void convert()
      throws IOException
    {
      DataInputStream in = new DataInputStream(getUncompressedInputStream());
      int trailerLength = readLeadingHeaders(in);
      // the last trailerLength bytes read
      byte[] tail = new byte[trailerLength];
      long fileLength = trailerLength;
      byte[] buf = new byte[Math.max(bufSize, trailerLength)];
      int n;
      while ((n = in.read(buf)) > 0)
      {
        fileLength += n;
        int kept = Math.max(0, trailerLength - n);
        System.arraycopy(tail, trailerLength - kept, tail, 0, kept);
        System.arraycopy(buf, Math.max(0, n - trailerLength), tail, kept, trailerLength - kept);
      }
      restartInputStream();
      in = new DataInputStream(getUncompressedInputStream());
      readLeadingHeaders(in);
      long bodyLength =
        writeHeaders(new DataInputStream(new ByteArrayInputStream(tail)), fileLength);
      copy(in, bodyLength);
    }
  }
}
