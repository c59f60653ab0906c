package oracle.hadoop.loader.database;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.TIMESTAMP;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;

/**
 * Holds a TIMESTAMP column value as Oracle bytes: 7 bytes when the fraction of a second is zero,
 * 11 bytes otherwise, with fields in the database default zone.
 */
public class TimestampColumn extends DBColumn
{
  private static final Log LOG = LogFactory.getLog(TimestampColumn.class);

  public static final int MIN_PRECISION = 0;
  public static final int MAX_PRECISION = 9;
  public static final int DEFAULT_PRECISION = 6;

  public static final int SIZE_TIMESTAMP = 11;
  public static final int SIZE_TIMESTAMP_NOFRAC = 7;

  public static final int MIN_NANOS = 0;
  public static final int MAX_NANOS = 999999999;

  static final int ONE_BILLION = 1000000000;
  
  /** The default zone of the database. The database stores the timestamp in this zone. */
  private final Calendar defCal;

  /** The parser of char input. */
  private final DateTimeParser dtp;

  /** The scale of fraction of a second. */
  private final int scale;

  protected TimestampColumn(DBContext dbCtx, IColumn column)
  {
    super(dbCtx, column);
    scale = column.getScale();
    defCal = DBContext.getDefaultCalendar();

    dtp = new DateTimeParser.JDBCDateTimeParser(defCal.getTimeZone());
  }

  @Override
  void parse(InputField input) throws OraLoaderException
  {
    try
    {
      switch(input.getType())
      {
      case TIMESTAMP:
        {
          Timestamp ts = input.getTimestamp();
          // Rounding can carry into the next second. At scale 6, 999999999 nanos rounds to
          // 1000000000, so one second moves into millis and nanos becomes 0.
          int nanos= roundNanos(ts.getNanos(), scale);
          long millis = ts.getTime();
          // increment millis only if we rounded nanos up to 1 billion
          if (nanos == ONE_BILLION)
          {
            millis += 1000;
            nanos = 0;
          }
          value = toBytes(millis, nanos, null, defCal);
        }
        break;

      case DATE:
        value = toBytes(input.getDate().getTime(), 0, null, defCal);
        break;
        
      case TEXT:
        Text txt = input.getText();
        try
        {
          // Tries a byte-level ASCII view of the Text first, which avoids decoding to a String.
          // Non-ASCII input falls back to full decoding.
          parse(new AsciiCharSequence(txt.getBytes(), 0, txt.getLength()));
        }
        catch (AsciiCharSequence.AsciiException e)
        {
          if (LOG.isDebugEnabled())
            LOG.debug(e.getMessage());
          parse(txt.toString());
        }
        break;
        
      case STRING:
        parse(input.getString());
        break;
        
      case NULL:
        value = null;
        break;
        
      case ERROR:
        handleError(input);
        break;
        
      default:
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                     OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                     "TimestampColumn", input.getValue().getClass());
      }
    }
    catch (Exception e)
    {
      // can be a recoverable exception
      // it is the factory's responsibility to call the ExceptionHandler 
      handleException(input, e);
    }
  }

//-----------------------------------------------------------------------------
// Private Methods
//-----------------------------------------------------------------------------

  private int[] pos = new int[2];
  
  private void parse(CharSequence input) throws OraLoaderException
  {
    // pos holds the start and end offsets of the part to parse and is reused between calls.
    if (trimInput())
      pos = trimWhitespace(input, pos);
    else
    {
      pos[0] = 0;
      pos[1] = input.length();
    }

    // Empty input, or all-whitespace input when trimming, is stored as null rather than parsed.
    if (pos[0] == pos[1])
    {
      // An empty string is null
      value = null;
    }
    else
    {
        dtp.parse(input, pos[0], pos[1]);

        int nanos = roundNanos(dtp.getNanos(), scale);
        long millis = dtp.getTime();
        if (nanos == ONE_BILLION)
        {
          millis += 1000;
          nanos = 0;
        }

        value = toBytes(millis, nanos, null, defCal);
    }
  }

  @Override
  String getStringValue()
  {
    if (isNull())
      return "";
    
    int[] nanos = new int[1];
    // Decoding goes through the shared defCal, so it is overwritten. The nanos come back through
    // the one-element array.
    return format(toCalendar(value, (GregorianCalendar)defCal, nanos),
                  nanos[0], scale, new StringBuilder(32)).toString();
  }

  @Override
  Timestamp getTimestampValue() throws SQLException
  {
    if (isNull())
      return null;
    
    return TIMESTAMP.toTimestamp(value);
  }

  @Override
  TIMESTAMP getDatumValue()
  {
    if (isNull())
      return null; // NULL
    
    return new TIMESTAMP(copyBytes(value));
  }

//-----------------------------------------------------------------------------
// Static Methods
//-----------------------------------------------------------------------------

  /**
   * Format a date using space instead of T between date and time
   * @param cal The calendar that contains the milliseconds
   * @param nanos The nanoseconds
   * @param scale The scale of the fraction of a second
   * @param sb Where to append the formatted date. If null, a new StringBuilder is used.
   * @return The StringBuilder that contains the formatted date.
   */
  static StringBuilder format(Calendar cal, int nanos, int scale, StringBuilder sb)
  {
    // Appends " HH:MM:SS" after the date, then scale fraction digits. The fraction is cut off, not
    // rounded. Scale 0 writes no fraction.
    StringBuilder nsb = DateColumn.format(cal, null == sb ? new StringBuilder(32) : sb);
    nsb.append(' ');
    
    // Hour
    String s = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
    nsb.append(DateColumn.TEN_ZEROS, 0, 2 - s.length());
    nsb.append(s).append(':');

    // Minute
    s = Integer.toString(cal.get(Calendar.MINUTE));
    nsb.append(DateColumn.TEN_ZEROS, 0, 2 - s.length());
    nsb.append(s).append(':');
    
    // Second
    s = Integer.toString(cal.get(Calendar.SECOND));
    nsb.append(DateColumn.TEN_ZEROS, 0, 2 - s.length()).append(s);

    if (scale>0)
    {
      // nanos must be in 0..999999999. An uncarried 1000000000 from roundNanos is rejected here.
      if (nanos>= ONE_BILLION || nanos<0)
        throw new IllegalArgumentException("illegal nanos value: " + nanos);

      nsb.append('.');
      
      s = Integer.toString(nanos);
      int pad = MAX_PRECISION - s.length();
      if (pad==0)
      {
        // Verbatim
        if (s.length()>=scale)
          nsb.append(s, 0, scale);
        else
        {
          nsb.append(s);
          nsb.append(DateColumn.TEN_ZEROS, 0, scale-s.length());
        }
      }
      else if (pad>=scale)
        nsb.append(DateColumn.TEN_ZEROS, 0, scale);
      else
      {
        // Leading zeros first, then the significant digits. For example, nanos 5000000 at scale 3:
        // s is "5000000", pad is 2, and the output is "00" + "5" = ".005".
        nsb.append(DateColumn.TEN_ZEROS, 0, pad);
        nsb.append(s, 0, scale-pad);
      }
    }
    
    return nsb;
  }
  
  /**
   * Format a Timestamp
   * @param ts The timestamp to format
   * @param scale The scale used for the fraction of a second
   * @return a string representation of the timestamp
   */
  static String format(Timestamp ts, int scale)
  {
    GregorianCalendar cal = DBContext.getDefaultCalendar();
    cal.setTimeInMillis(ts.getTime());
    
    return format(cal, ts.getNanos(), scale, null).toString();
  }
  
  /**
   * Timestamp layout is either { century-100, year-100, month, day, hour+1, min+1, sec+1 }
   * or
   * {  century-100, year-100, month, day, hour+1, min+1, sec+1, nanos a, b, c, d }
   * where a, b, c, d creates an int
   * If used for date, nanos is ignored.
   * @return A GregorianCalendar that represents the value in bytes
   */
  static GregorianCalendar toCalendar(byte[] value, GregorianCalendar cal, int[] nanos)
  {
    // The given calendar is cleared and reused. With null, the DBContext default calendar is used.
    GregorianCalendar c = cal;
    if (null == c)
      c = DBContext.getDefaultCalendar();
    c.clear();

    // Compute the year
    int year = (value[0] & 0xFF) - 100;
    // Century and year are each stored plus 100. For example, bytes 120, 124 give 20 * 100 + 24 =
    // 2024.
    year = year * 100 + ((value[1] & 0xFF) - 100);
    
    // A negative year becomes era BC with a positive year number.
    if (year < 0)
    {
      c.set(Calendar.ERA, GregorianCalendar.BC);
      year = -year;
    }
    else
      c.set(Calendar.ERA, GregorianCalendar.AD);
    
    // Month is stored 1-12, while Calendar uses 0-11. Hour, minute and second are stored plus 1.
    int month = value[2] - 1;
    int day = value[3];
    int hours = value[4] - 1;
    int minutes = value[5] - 1;
    int seconds = value[6] - 1;
    
    if (null!=nanos && nanos.length>0)
      nanos[0] = value.length<SIZE_TIMESTAMP ? 0 : getNanos(value, SIZE_TIMESTAMP_NOFRAC);
    
    c.set(year, month, day, hours, minutes, seconds);

    return c;
  }

  /**
   * Read 4 bytes and build a int
   */
  static final int getNanos(byte[] array, int start)
  {
    // Big-endian, the inverse of the nanos writes in toBytes.
    return
      ((array[start] & 0xff) << 24) |
      ((array[start+1] & 0xff) << 16) |
      ((array[start+2] & 0xff) << 8) |
      (array[start+3] & 0xff);
  }
  
  /**
   * Convert milliseconds and nanos into an Oracle format
   * 
   * @param buffer if not null and long enough, use this buffer
   * @param cal The calendar in use
   * @throws OraLoaderException if nanos is out of range
   */
  static byte[]  toBytes(long millis, int nanos, byte[] buffer, Calendar cal) throws OraLoaderException
  {
    // Uses 7 bytes when nanos is 0, else 11. A caller's buffer is used only if it is at least that
    // long.
    int l = (nanos==0 ? SIZE_TIMESTAMP_NOFRAC : SIZE_TIMESTAMP); 
    byte[] b = buffer;
    if (null == b || b.length < l)
      b = new byte[l];

    byte[] dsc = DateColumn.toBytes(millis, b, false, cal);

    if (nanos<MIN_NANOS || nanos>MAX_NANOS)
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_INVALID_NANOS, nanos);
    
    // Append nanos to the value
    if (dsc.length>SIZE_TIMESTAMP_NOFRAC)
    {
      dsc[7] = (byte)(nanos >> 24);
      dsc[8] = (byte)((nanos >> 16) & 0xFF);
      dsc[9] = (byte)((nanos >> 8) & 0xFF);
      dsc[10] = (byte)(nanos & 0xFF);
    }

    return dsc;
  }

  /**
   * POWER_OF_TEN[i] is 10^i, indexed by MAX_PRECISION - scale in roundNanos.
   */
  final static int[] POWER_OF_TEN =
  { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

  /**
   * Round nanoseconds to the specified fractional second precision.
   *
   * @param nanos The nanoseconds
   * @param scale The fractional precision of the second
   * @return the rounded nanoseconds
   */
  static int roundNanos(int nanos, int scale)
  {
    // Out-of-range input comes back unchanged. toBytes then rejects bad nanos.
    if ((nanos < MIN_NANOS) || (nanos > MAX_NANOS) || (scale < MIN_PRECISION) || (scale > MAX_PRECISION))
      return nanos;

    int index = MAX_PRECISION - scale;
    int divisor = POWER_OF_TEN[index];
    int qt = nanos / divisor;
    int rem = nanos - qt * divisor;
    // Rounds half up. At scale 3, 123456789 gives 123000000 and 123500000 gives 124000000. The
    // result can be exactly ONE_BILLION, and callers must carry it into millis.
    if ((rem != 0) && (rem >= divisor / 2))
      qt++;

    return qt * divisor;
  }
}
