/*
 * Converts loader input fields (SQL timestamps, dates and character text) into the bytes of a
 * timestamp with local time zone, and formats stored bytes back to text. Every input path goes
 * through toBytes. toBytes reads the wall-clock fields in the default zone, reinterprets them as a
 * session-zone wall time and encodes that instant with the database calendar. getStringValue
 * reverses this by decoding with the database calendar and printing in the session zone. The
 * calendars, the position array and the cached zone label are instance state that each call
 * overwrites or fills.
 */
package oracle.hadoop.loader.database;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.ZONEIDMAP;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;

public class TimestampLTZColumn extends DBColumn
{
  private static final Log LOG = LogFactory.getLog(TimestampLTZColumn.class);

  /** The precision. */
  private final int scale;

  /** The zone of the session. */
  private final TimeZone sessionZone;

  /** The zone ID of the session, in upper case. */
  private String zoneID = null;

  /** The default calendar. */
  private final Calendar defCal;
  
  /** The calendar of the session. */
  private final Calendar sessCal;
  
  /** The calendar in the database. */
  private final Calendar dbCal;
  
  /** The String input parser. */
  private final DateTimeParser dtp;

  protected TimestampLTZColumn(DBContext dbCtx, IColumn column)
  {
    super(dbCtx, column);
    this.scale = column.getScale();
    this.defCal = DBContext.getDefaultCalendar();
    
    this.sessCal = dbCtx.getSessionCalendar();
    sessionZone = sessCal.getTimeZone();
    dbCal = dbCtx.getDBCalendar();
    
    // Text is interpreted in the default zone, the same zone toBytes uses to read TIMESTAMP and
    // DATE inputs through defCal.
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
          // Rounding to the column scale can carry into the next second. With scale 6, 999999999
          // ns divided by 1000 gives 999999 with remainder 999, which rounds up to 1000000 and
          // back to one billion, so a second is added to millis and nanos become 0.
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
          // The Text bytes are read directly as ASCII; content that is not ASCII raises
          // AsciiException, and the whole Text is then decoded to a String and parsed again.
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
                                     "TimestampLTZColumn", input.getValue().getClass());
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
  
  /**
   * pos holds the start and end of the significant characters, after trimming or covering the
   * whole input; an empty span stores SQL NULL.
   */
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
  String getStringValue()
  {
    if (isNull())
      return "";
    
    // convert to session zone
    // get millis
    int[] nanos = new int[1];
    // The bytes are decoded with the database calendar and the instant is moved into the session
    // calendar, so the printed fields are session-zone wall time.
    Calendar cal = TimestampColumn.toCalendar(value, dbContext.getDBCalendar(), nanos);
    Calendar scal = dbContext.getSessionCalendar();
    scal.setTimeInMillis(cal.getTimeInMillis());
    StringBuilder sb = TimestampColumn.format(scal, nanos[0], scale,
                                              new StringBuilder(32)); 
    // append zone
    // check region ID or get current offset of session and cache that zone
    if (null == zoneID)
    {
      // A zone known to ZONEIDMAP is shown by its upper-cased region name; otherwise its offset is
      // shown as a sign plus zero-padded hours and minutes, so -19800000 ms becomes "-05:30".
      int ID = ZONEIDMAP.getID(sessionZone.getID());
      if (ZONEIDMAP.isValidID(ID))
        zoneID = ZONEIDMAP.getRegion(ID).toUpperCase();
      else
      {
        StringBuilder zsb = new StringBuilder();
        
        int offset = sessionZone.getOffset(cal.getTimeInMillis());
        if (offset < 0)
        {
          zsb.append('-');
          offset = -offset;
        }
        else
          zsb.append('+');
        
        // compute hour and min
        int h = offset / TimestampTZColumn.HOUR_MILLISECOND;
        int m = (offset % TimestampTZColumn.HOUR_MILLISECOND) / TimestampTZColumn.MINUTE_MILLISECOND;
        
        zsb.append(MiscUtils.lpad(Integer.toString(h), 2, '0'));
        zsb.append(':');
        zsb.append(MiscUtils.lpad(Integer.toString(m), 2, '0'));
        
        zoneID = zsb.toString();
      }
    }
    
    sb.append(' ').append(zoneID);
    
    return sb.toString();
  }
  
  private byte[] toBytes(long millis, int nanos) throws OraLoaderException
  {
    // Copying the fields one by one keeps the wall-clock reading and changes only its zone, so
    // 10:00 in the default zone becomes 10:00 in the session zone. clear() first drops fields left
    // over from earlier calls.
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
    
    dbCal.setTimeInMillis(sessCal.getTimeInMillis());
    
    return TimestampColumn.toBytes(dbCal.getTimeInMillis(), nanos, null, dbCal);
  }

  @Override
  TIMESTAMPLTZ getDatumValue()
  {
    if (isNull())
      return null;
    
    return new TIMESTAMPLTZ(copyBytes(value));
  }
}
