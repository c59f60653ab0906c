/*
 * Stand-in for the database maker's oracle.sql.TIMESTAMP, which can't be had here. The byte
 * layout is the one TimestampColumn writes: century + 100, year of century + 100, month, day,
 * hour + 1, minute + 1, second + 1, then optionally the nanoseconds as a big-endian int.
 */
package oracle.sql;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A TIMESTAMP value.
 */
public class TIMESTAMP extends Datum
{
  /**
   * @param bytes the 7 or 11 bytes of the value
   */
  public TIMESTAMP(byte[] bytes)
  {
    super(bytes);
  }

  /**
   * Decodes the bytes of a TIMESTAMP into a Timestamp of the JVM's default time zone.
   * @param bytes the 7 or 11 bytes of the value
   * @return the timestamp
   * @throws SQLException if the bytes are too short to be a TIMESTAMP
   */
  public static Timestamp toTimestamp(byte[] bytes) throws SQLException
  {
    if (bytes.length < 7)
      throw new SQLException("Invalid TIMESTAMP of " + bytes.length + " bytes");

    int year = ((bytes[0] & 0xFF) - 100) * 100 + ((bytes[1] & 0xFF) - 100);
    GregorianCalendar cal = new GregorianCalendar();
    cal.clear();
    cal.set(Calendar.ERA, year < 0 ? GregorianCalendar.BC : GregorianCalendar.AD);
    cal.set(Math.abs(year), bytes[2] - 1, bytes[3], bytes[4] - 1, bytes[5] - 1, bytes[6] - 1);

    Timestamp ts = new Timestamp(cal.getTimeInMillis());
    if (bytes.length >= 11)
      ts.setNanos(((bytes[7] & 0xFF) << 24) | ((bytes[8] & 0xFF) << 16) |
                  ((bytes[9] & 0xFF) << 8) | (bytes[10] & 0xFF));
    return ts;
  }
}
