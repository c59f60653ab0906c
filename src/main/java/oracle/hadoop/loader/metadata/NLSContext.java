package oracle.hadoop.loader.metadata;

import java.time.ZoneId;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;

/**
 * The database's NLS properties and the session's time zone, under which column values are
 * converted.
 */
public class NLSContext
{
  /** The session zone of the last NLSContext made; the JVM's zone before that. */
  private static TimeZone s_sessionZone = TimeZone.getDefault();

  private final Map<Enums.DB_PROPERTY, String> m_properties;
  private final TimeZone m_sessionZone;
  private final TimeZone m_dbZone;
  private final boolean m_trimInput;

  /**
   * @param properties the database's properties
   * @param conf the job's configuration, which gives the session zone and the input settings
   * @throws java.time.DateTimeException if a time zone is neither a region nor an offset
   */
  NLSContext(Map<Enums.DB_PROPERTY, String> properties, Configuration conf)
  {
    m_properties = properties;
    String session = conf.get(OraLoaderConf.PROPERTY.SESSION_TIME_ZONE.toString());
    m_sessionZone = (null == session) ? TimeZone.getDefault() : toTimeZone(session);
    s_sessionZone = m_sessionZone;
    String dbZone = properties.get(Enums.DB_PROPERTY.DBTIMEZONE);
    m_dbZone = toTimeZone(null == dbZone ? "+00:00" : dbZone);
    m_trimInput = conf.getBoolean(OraLoaderConf.PROPERTY.TRIM_INPUT.toString(), true);
  }

  private static TimeZone toTimeZone(String zone)
  {
    return TimeZone.getTimeZone(ZoneId.of(zone.trim()));
  }

  /** @return a new calendar of the session's zone */
  public static GregorianCalendar getSessionCalendar()
  {
    return new GregorianCalendar(s_sessionZone);
  }

  /** @return the zone of the database (DBTIMEZONE) */
  public TimeZone getDBTimeZone()
  {
    return m_dbZone;
  }

  /** @return the id of the database character set (NLS_CHARACTERSET_ID) */
  public int getCharacterSetId()
  {
    return Integer.parseInt(m_properties.get(Enums.DB_PROPERTY.NLS_CHARACTERSET_ID).trim());
  }

  /** @return the context in which the columns convert their values */
  public DBContext getDBContext()
  {
    return new DBContext(m_sessionZone, m_dbZone, m_trimInput);
  }
}
