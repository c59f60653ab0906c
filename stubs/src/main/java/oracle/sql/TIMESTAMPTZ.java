/*
 * Stand-in for the database maker's oracle.sql.TIMESTAMPTZ, which can't be had here. It holds
 * the 13 bytes TimestampTZColumn writes: the TIMESTAMP layout in UTC, then two bytes of zone
 * (an hour and minute offset, or a ZONEIDMAP region id with the high bit set).
 */
package oracle.sql;

/**
 * A TIMESTAMP WITH TIME ZONE value.
 */
public class TIMESTAMPTZ extends Datum
{
  /**
   * @param bytes the 13 bytes of the value
   */
  public TIMESTAMPTZ(byte[] bytes)
  {
    super(bytes);
  }
}
