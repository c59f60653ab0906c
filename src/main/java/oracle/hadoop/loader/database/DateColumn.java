package oracle.hadoop.loader.database;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The DATE layout of the database, which TIMESTAMP values start with: 7 bytes of century + 100,
 * year of century + 100, month, day, hour + 1, minute + 1 and second + 1. A year before the
 * common era is stored negative.
 */
public class DateColumn
{
  /** Zeros to pad numbers with. */
  static final String TEN_ZEROS = "0000000000";

  /** The size of a DATE value. */
  static final int SIZE_DATE = 7;

  /**
   * Appends the date part of a calendar as yyyy-mm-dd; a year before the common era gets a '-'.
   * @param cal the calendar
   * @param sb where to append
   * @return sb
   */
  static StringBuilder format(Calendar cal, StringBuilder sb)
  {
    if (cal.get(Calendar.ERA) == GregorianCalendar.BC)
      sb.append('-');
    String s = Integer.toString(cal.get(Calendar.YEAR));
    sb.append(TEN_ZEROS, 0, Math.max(0, 4 - s.length())).append(s).append('-');

    s = Integer.toString(cal.get(Calendar.MONTH) + 1);
    sb.append(TEN_ZEROS, 0, 2 - s.length()).append(s).append('-');

    s = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
    return sb.append(TEN_ZEROS, 0, 2 - s.length()).append(s);
  }

  /**
   * Writes the date and time of an instant, as seen in a calendar's zone, in the DATE layout.
   * @param millis the instant
   * @param buffer where to write when not null and long enough
   * @param exactSize true for a result of exactly 7 bytes; false to write into the first 7
   * bytes of a longer buffer and return it
   * @param cal the calendar whose zone gives the fields; it is set to the instant
   * @return the bytes
   */
  static byte[] toBytes(long millis, byte[] buffer, boolean exactSize, Calendar cal)
  {
    byte[] b = buffer;
    if (null == b || b.length < SIZE_DATE || (exactSize && b.length != SIZE_DATE))
      b = new byte[SIZE_DATE];

    cal.setTimeInMillis(millis);
    int year = cal.get(Calendar.YEAR);
    if (cal.get(Calendar.ERA) == GregorianCalendar.BC)
      year = -year;

    b[0] = (byte)(year / 100 + 100);
    b[1] = (byte)(year % 100 + 100);
    b[2] = (byte)(cal.get(Calendar.MONTH) + 1);
    b[3] = (byte)cal.get(Calendar.DAY_OF_MONTH);
    b[4] = (byte)(cal.get(Calendar.HOUR_OF_DAY) + 1);
    b[5] = (byte)(cal.get(Calendar.MINUTE) + 1);
    b[6] = (byte)(cal.get(Calendar.SECOND) + 1);
    return b;
  }
}
