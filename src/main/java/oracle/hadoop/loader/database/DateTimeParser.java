package oracle.hadoop.loader.database;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;

/**
 * Parses date and time text into an instant and nanoseconds.
 */
public abstract class DateTimeParser
{
  /**
   * Parses the characters from start to end.
   * @throws OraLoaderException if they are not a date and time of the parser's form
   */
  abstract void parse(CharSequence input, int start, int end) throws OraLoaderException;

  /** @return the instant of the last parse, in milliseconds */
  abstract long getTime();

  /** @return the nanoseconds of the last parse */
  abstract int getNanos();

  /**
   * Parses the JDBC timestamp escape form yyyy-[m]m-[d]d [h]h:[m]m:[s]s[.f...] with up to nine
   * digits of fraction, as a time of a given zone.
   */
  public static class JDBCDateTimeParser extends DateTimeParser
  {
    private final GregorianCalendar cal;
    private long time;
    private int nanos;

    /** Where the next number starts; advanced by number(). */
    private int pos;

    /**
     * @param tz the zone of the parsed times
     */
    public JDBCDateTimeParser(TimeZone tz)
    {
      cal = new GregorianCalendar(tz);
      cal.setLenient(false);
    }

    @Override
    void parse(CharSequence input, int start, int end) throws OraLoaderException
    {
      pos = start;
      try
      {
        int year = number(input, end, 4, 4, '-');
        int month = number(input, end, 1, 2, '-');
        int day = number(input, end, 1, 2, ' ');
        int hour = number(input, end, 1, 2, ':');
        int minute = number(input, end, 1, 2, ':');
        int second = number(input, end, 1, 2, '.');
        nanos = 0;
        if (pos < end)
        {
          int digits = end - pos;
          nanos = number(input, end, 1, 9, (char)0);
          for (; digits < 9; digits++)
            nanos *= 10;
        }
        if (pos != end + 1)
          throw new IllegalArgumentException();

        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        time = cal.getTimeInMillis() + nanos / 1000000;
      }
      catch (IllegalArgumentException e)
      {
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_DATETIME,
                                     input.subSequence(start, end));
      }
    }

    /**
     * Reads min to max digits at pos, and the separator after them unless the input ends there;
     * pos moves past the separator.
     */
    private int number(CharSequence input, int end, int min, int max, char separator)
    {
      int n = 0;
      int digits = 0;
      char c;
      while (pos < end && digits < max && (c = input.charAt(pos)) >= '0' && c <= '9')
      {
        n = n * 10 + (c - '0');
        pos++;
        digits++;
      }
      if (digits < min || (pos < end && input.charAt(pos) != separator))
        throw new IllegalArgumentException();
      pos++;
      return n;
    }

    @Override
    long getTime()
    {
      return time;
    }

    @Override
    int getNanos()
    {
      return nanos;
    }
  }
}
