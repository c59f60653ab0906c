/*
 * Stand-in for the database maker's oracle.sql.Datum, which can't be had here: the base of the
 * value types below, holding a value in the database's own byte layout.
 */
package oracle.sql;

/**
 * A database value held as its bytes.
 */
public class Datum
{
  private final byte[] m_bytes;

  /**
   * @param bytes the value in the database's byte layout
   */
  public Datum(byte[] bytes)
  {
    m_bytes = bytes;
  }

  /** @return the value in the database's byte layout */
  public byte[] getBytes()
  {
    return m_bytes;
  }
}
