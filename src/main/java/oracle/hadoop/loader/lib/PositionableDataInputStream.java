package oracle.hadoop.loader.lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Interface specifying a source stream supports seeking, get file length;
 * such source stream can thus be used when splitting input splits into
 * 'granules'.
 */
public abstract class PositionableDataInputStream extends DataInputStream {

  /**
   * Subclasses report positions and lengths in bytes from the start of the same source that backs
   * 'in'. A value from getPos is therefore a valid argument for seek, within [0, getLength].
   */
  public PositionableDataInputStream(InputStream in) {
    super(in);
  }

  /** Gets the current position of the stream (in bytes from the
   * beginning of the source of the stream).
   *
   * @return non-negative value representing the current position
   * @throws IOException if an I/O error occurs
   *
   */
  public abstract long getPos() throws IOException;

  /**
   * Seeks to a given position of the stream (in bytes from the
   * beginning of the source of the stream).
   *
   * @param pos non-negative target position to seek to in the underlying source
   *
   * @throws IOException if an I/O error occurs
   */
  public abstract void seek(long pos) throws IOException;

  /**
   * Get the length of the source underlying the stream being read.
   *
   * @return length of the underlying source in bytes
   * @throws IOException if an I/O error occurs
   */
  public abstract long getLength() throws IOException;

} /* class PositionableDataInputStream */
