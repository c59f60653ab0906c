package oracle.hadoop.loader.database;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The time zones and input settings under which column values are converted: the JVM's default
 * zone (input values without a zone), UTC, the session's zone and the database's zone.
 */
public class DBContext
{
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private final TimeZone sessionZone;
  private final TimeZone dbZone;

  /** Whether leading and trailing whitespace of text input is ignored. */
  final boolean trimInput;

  /**
   * @param sessionZone the zone of the session
   * @param dbZone the zone of the database
   * @param trimInput whether leading and trailing whitespace of text input is ignored
   */
  public DBContext(TimeZone sessionZone, TimeZone dbZone, boolean trimInput)
  {
    this.sessionZone = sessionZone;
    this.dbZone = dbZone;
    this.trimInput = trimInput;
  }

  /** @return a new calendar of the JVM's default zone */
  public static GregorianCalendar getDefaultCalendar()
  {
    return new GregorianCalendar(TimeZone.getDefault());
  }

  /** @return a new calendar of UTC */
  public static GregorianCalendar getUTCCalendar()
  {
    return new GregorianCalendar(UTC);
  }

  /** @return a new calendar of the session's zone */
  public GregorianCalendar getSessionCalendar()
  {
    return new GregorianCalendar(sessionZone);
  }

  /** @return a new calendar of the database's zone */
  public GregorianCalendar getDBCalendar()
  {
    return new GregorianCalendar(dbZone);
  }
}
