/*
 * Stand-in for the database maker's oracle.sql.TIMESTAMPLTZ, which can't be had here. It holds
 * the bytes TimestampLTZColumn writes: the TIMESTAMP layout in the database's time zone.
 */
package oracle.sql;

/**
 * A TIMESTAMP WITH LOCAL TIME ZONE value.
 */
public class TIMESTAMPLTZ extends Datum
{
  /**
   * @param bytes the 7 or 11 bytes of the value
   */
  public TIMESTAMPLTZ(byte[] bytes)
  {
    super(bytes);
  }
}
