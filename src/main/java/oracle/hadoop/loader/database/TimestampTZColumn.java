/*
 * Converts loader input into the 13-byte timestamp-with-time-zone form and renders stored values
 * as text. All inputs pass through toBytes, which reinterprets the default-zone wall time in the
 * session zone and encodes that instant with the UTC calendar. It stores the session zone in bytes
 * 11 and 12, either as a flagged region ID or as an hour and minute offset biased by 20 and 60.
 * getStringValue decodes the UTC fields, shifts them by the stored or session offset, and appends
 * the label that formatTimezone builds. Values of this type cannot be compared.
 */
package oracle.hadoop.loader.database;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.ZONEIDMAP;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;

public class TimestampTZColumn extends DBColumn
{
  private static final Log LOG = LogFactory.getLog(TimestampTZColumn.class);

  public final static int SIZE_TIMESTAMPTZ = 13;

  final static int HOUR_MILLISECOND = 3600000;
  final static int MINUTE_MILLISECOND = 60000;

  /**
   * Flags a region ID in byte 11. As a byte it is -128, so ANDing it with a sign-extended byte
   * still isolates the high bit.
   */
  private static byte REGIONIDBIT = (byte)0x80;

  /**
   * Biases that keep the stored offset bytes non-negative; an offset of -3:30 is stored as 17 and
   * 30.
   */
  private final static int OFFSET_HOUR  = 20;
  private final static int OFFSET_MINUTE = 60;

  /** Minimum zone offset, -12:59. */
  private final static int MIN_TZ_OFFSET = -46740000;
  /** Maximum zone offset, +14:59. */
  private final static int MAX_TZ_OFFSET = 53940000;

  /** The scale of the fraction of a second. */
  private final int scale;

  /** The UTC calendar. */
  private final Calendar utcCal;

  /** The default zone of the database. The database stores the timestamp in this zone. */
  private final Calendar defCal;

  /** The session zone. */
  private final Calendar sessCal;

  /** The parser of char input. */
  private final DateTimeParser dtp;

  protected TimestampTZColumn(DBContext dbCtx, IColumn column)
  {
    super(dbCtx, column);
    scale = column.getScale();
    utcCal = DBContext.getUTCCalendar();
    
    defCal = DBContext.getDefaultCalendar();
    sessCal = dbCtx.getSessionCalendar();

    dtp = new DateTimeParser.JDBCDateTimeParser(defCal.getTimeZone());
  }

  @Override
  void parse(InputField input) throws OraLoaderException
  {
    try
    {
      switch (input.getType())
      {
      case TIMESTAMP:
        {
          Timestamp ts = input.getTimestamp();
          // Rounding up to one billion nanos carries a whole second into millis and leaves nanos
          // at 0.
          int nanos = TimestampColumn.roundNanos(ts.getNanos(), scale);
          long millis = ts.getTime();
          // increment millis only if we rounded nanos up to 1 billion
          if (nanos == TimestampColumn.ONE_BILLION)
          {
            millis += 1000;
            nanos = 0;
          }
          value = toBytes(millis, nanos);
        }
        break;

      case DATE:
        value = toBytes(input.getDate().getTime(), 0);
        break;
        
      case TEXT:
        Text txt = input.getText();
        try
        {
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
                                     "TimestampTZColumn", input.getValue().getClass());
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
    if (trimInput())
      pos = trimWhitespace(input, pos);
    else
    {
      pos[0] = 0;
      pos[1] = input.length();
    }

    if (pos[0] == pos[1])
    {
      // An empty string is null
      value = null;
    }
    else
    {
        dtp.parse(input, pos[0], pos[1]);

        int nanos = TimestampColumn.roundNanos(dtp.getNanos(), scale);
        long millis = dtp.getTime();
        if (nanos == TimestampColumn.ONE_BILLION)
        {
          millis += 1000;
          nanos = 0;
        }

        value = toBytes(millis, nanos);
    }
  }

  @Override
  public int compareTo(DBColumn o)
  {
    // TIMESTAMPTZ values cannot be ordered, so any compareTo call on this column, including one
    // made while sorting, throws.
    throw new UnsupportedOperationException("TIMESTAMPTZ is not comparable");
  }
  
  @Override
  String getStringValue()
  {
    if (isNull())
      return "";
    
    byte[] v = value;

    // Seconds and millis computed from the date/time
    int[] nanos = new int[1];
    // null makes toCalendar use DBContext's default calendar; toBytes encoded the date fields with
    // the UTC calendar, so they are read here as UTC wall time before the zone shift.
    Calendar cal = TimestampColumn.toCalendar(v, null, nanos);
    
    // For a region ID, the session zone's offset at this instant is added, so +5:30 adds 19800000
    // ms. Otherwise the biases are removed from the stored bytes, so bytes 25 and 90 shift the
    // time by +5 hours and +30 minutes.
    if ((v[11] & REGIONIDBIT) != 0)
    {
      // Region ID
      // just add the offset of the session zone to the date
      cal.add(Calendar.MILLISECOND, NLSContext.getSessionCalendar().getTimeZone().getOffset(cal.getTimeInMillis()));
    }
    else
    {
      // offset hours and minutes
      cal.add(Calendar.HOUR, v[11] - OFFSET_HOUR);
      cal.add(Calendar.MINUTE, v[12] - OFFSET_MINUTE);
    }
    
    StringBuilder sb = TimestampColumn.format(cal, nanos[0], scale, new StringBuilder(64));

    // For an unknown region ID the exception comes after the space has been appended, so the text
    // ends with a space and no zone.
    try
    {
      sb = formatTimezone(v[11], v[12], sb);
    }
    catch (OraLoaderException e)
    {
      // Ignore
    }
    
    return sb.toString();
  }

  @Override
  TIMESTAMPTZ getDatumValue()
  {
    if (isNull())
      return null;
    
    return new TIMESTAMPTZ(copyBytes(value));
  }

  /**
   * Convert millis and nanos, using default database zone, into a 13-byte oracle format, including zone offset
   */
  private byte[] toBytes(long millis, int nanos) throws OraLoaderException
  {
    // The zone bytes are written first, and the 13-byte array is then passed as the buffer that
    // TimestampColumn.toBytes documents it will use when long enough. The date, time and nanos
    // therefore fill positions 0 to 10; the nanos bytes are written even when nanos is 0, since
    // the array is longer than 7.
    byte[] bytes = new byte[TimestampTZColumn.SIZE_TIMESTAMPTZ];
    
    defCal.setTimeInMillis(millis);
    
    sessCal.clear();
    sessCal.set(Calendar.ERA, defCal.get(Calendar.ERA));
    sessCal.set(Calendar.YEAR, defCal.get(Calendar.YEAR));
    sessCal.set(Calendar.MONTH, defCal.get(Calendar.MONTH));
    sessCal.set(Calendar.DAY_OF_MONTH, defCal.get(Calendar.DAY_OF_MONTH));
    sessCal.set(Calendar.HOUR_OF_DAY, defCal.get(Calendar.HOUR_OF_DAY));
    sessCal.set(Calendar.MINUTE, defCal.get(Calendar.MINUTE));
    sessCal.set(Calendar.SECOND, defCal.get(Calendar.SECOND));
    sessCal.set(Calendar.MILLISECOND, defCal.get(Calendar.MILLISECOND));
    
    TimeZone tz = sessCal.getTimeZone();
    
    int ID = ZONEIDMAP.getID(tz.getID());

    if (!ZONEIDMAP.isValidID(ID))
    {
      // A zone outside ZONEIDMAP stores its raw offset, without daylight saving. +5:30 (19800000
      // ms) gives 25 and 90; -3:30 gives 17 and 30, because Java division and remainder truncate
      // toward zero.
      int off = tz.getRawOffset();
      bytes[11] = (byte)((off / HOUR_MILLISECOND) + OFFSET_HOUR);
      bytes[12] = (byte)(((off % HOUR_MILLISECOND) / MINUTE_MILLISECOND) + OFFSET_MINUTE);

      // if the offset is out of min/max, throw an exception
      if (off < MIN_TZ_OFFSET || off > MAX_TZ_OFFSET)
      {
        StringBuilder sb = formatTimezone(bytes[11], bytes[12], null);
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_TZ_OFFSET, sb);
      }
    }
    else
    {
      // Bits 6 to 12 of the ID go into the low seven bits of byte 11, below the flag bit, and bits
      // 0 to 5 go into the top six bits of byte 12; ID 300 encodes as 132 and 176.
      bytes[11] = (byte)setHighOrderbits(ID);
      bytes[11] |= REGIONIDBIT;
      bytes[12] = (byte)setLowOrderbits(ID);
    }

    // use UTC calendar to build the bytes
    return TimestampColumn.toBytes(sessCal.getTimeInMillis(), nanos, bytes, utcCal);
  }

  private static int setHighOrderbits(int ID)
  {
    return (ID & 0x1FC0) >> 6;
  }

  private static int setLowOrderbits(int ID)
  {
    return (ID & 0x003F) << 2;
  }

  /**
   * Reverses the two setters: (132 & 0x7F) << 6 gives 256 and (176 & 0xFC) >> 2 gives 44, which
   * sum back to 300.
   */
  private static int getHighOrderbits(int b1)
  {
    return ((b1 & 0x7F) << 6);
  }

  private static int getLowOrderbits(int b2)
  {
    return ((b2 & 0xFC) >> 2);
  }

  /**
   * Appends a space and then either the region name or a signed hh:mm offset; sb may be null. A
   * region ID that ZONEIDMAP does not know throws.
   */
  private static StringBuilder formatTimezone(int hb, int lb, StringBuilder sb) throws OraLoaderException
  {
    StringBuilder nsb = sb == null ? new StringBuilder() : sb;
    
    nsb.append(' ');
    
    // check if it is region ID
    if ((hb & REGIONIDBIT) != 0)
    {
      int ID = getHighOrderbits(hb) + getLowOrderbits(lb);
      
      if (ZONEIDMAP.isValidID(ID))
        return nsb.append(ZONEIDMAP.getRegion(ID));
      else
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_TZ_REGION, ID);
    }

    // display used tz hour and min to current session
    int h = hb - OFFSET_HOUR;
    int m = lb - OFFSET_MINUTE;
    nsb.append(h < 0 ? '-' : '+');
    nsb.append(MiscUtils.lpad(Integer.toString(Math.abs(h)), 2, '0'));
    nsb.append(':');
    nsb.append(MiscUtils.lpad(Integer.toString(Math.abs(m)), 2, '0'));

    return nsb;
  }
}
