/*
 * Stand-in for the database maker's JDBC driver and its database server, which can't be had here.
 * It takes jdbc:oracle:thin: URLs and keeps the database in H2, in H2's Oracle mode: one H2
 * database per service name (the last part of the URL) in the directory that the system property
 * oracle.jdbc.standIn.dir names (target/standin-db when it is not set). The user name is the
 * connection's default schema; the password is not checked. The database offers the ALL_TABLES
 * dictionary view. Statements drop the partition extension clause of an INSERT, as H2 has no
 * partitions, and turn the oracle.sql values bound to them into JDBC values. The database's time
 * zone is UTC: a TIMESTAMP WITH LOCAL TIME ZONE is stored as an instant, in a column of type
 * TIMESTAMP WITH TIME ZONE.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.ZONEIDMAP;

/**
 * The stand-in driver for jdbc:oracle:thin: URLs.
 */
public class OracleDriver implements Driver
{
  private static final String URL_PREFIX = "jdbc:oracle:thin:";
  /** The system property that names the directory of the databases. */
  public static final String DIR_PROPERTY = "oracle.jdbc.standIn.dir";
  private static final String PARTITION_CLAUSE =
    "^(INSERT INTO \\S+) (SUB)?PARTITION( FOR)?\\((?:[^()']|'[^']*')*\\)";

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(URL_PREFIX);
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String user = info.getProperty("user");
    if (user == null || user.isEmpty())
      throw new SQLException("No user name given");
    String service = url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf(':')) + 1);
    if (!service.matches("\\w+"))
      throw new SQLException("Invalid service name in " + url);
    File dir = new File(System.getProperty(DIR_PROPERTY, "target/standin-db"));
    Connection h2 = DriverManager.getConnection(
      "jdbc:h2:file:" + new File(dir, service).getAbsolutePath() + ";MODE=Oracle", "SA", "");
    h2.createStatement().execute("CREATE VIEW IF NOT EXISTS PUBLIC.ALL_TABLES AS " +
      "SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES");
    String userName = user.toUpperCase();
    return (OracleConnection)proxy(OracleConnection.class, h2, (method, args) -> {
      if (method.getName().equals("getUserName"))
        return userName;
      if (method.getName().equals("prepareStatement"))
      {
        args[0] = ((String)args[0]).replaceFirst(PARTITION_CLAUSE, "$1");
        return proxy(PreparedStatement.class, invoke(h2, method, args), null);
      }
      return invoke(h2, method, args);
    });
  }

  private interface Call
  {
    Object call(Method method, Object[] args) throws Throwable;
  }

  /**
   * @return an object of the interface that hands calls to call, or to the target after turning
   * an oracle.sql value given to setObject into a JDBC value
   */
  private static Object proxy(Class<?> type, Object target, Call call)
  {
    InvocationHandler handler = (proxy, method, args) -> {
      if (call != null)
        return call.call(method, args);
      if (method.getName().equals("setObject") && args.length == 2 && args[1] instanceof Datum)
        args[1] = toJdbcValue((Datum)args[1]);
      return invoke(target, method, args);
    };
    return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type },
                                  handler);
  }

  private static Object invoke(Object target, Method method, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }

  /** @return the date and time that the first 7 or 11 bytes of a timestamp value hold */
  private static LocalDateTime toLocalDateTime(byte[] b)
  {
    int year = ((b[0] & 0xFF) - 100) * 100 + (b[1] & 0xFF) - 100;
    int nanos = b.length >= 11 ? ByteBuffer.wrap(b, 7, 4).getInt() : 0;
    // there is no year 0: the year before 1 AD is 1 BC, which is year 0 in java.time
    return LocalDateTime.of(year < 0 ? year + 1 : year, b[2], b[3], b[4] - 1, b[5] - 1, b[6] - 1,
                            nanos);
  }

  private static Object toJdbcValue(Datum datum)
  {
    byte[] b = datum.getBytes();
    if (datum instanceof TIMESTAMP)
      return toLocalDateTime(b);
    OffsetDateTime utc = toLocalDateTime(b).atOffset(ZoneOffset.UTC);
    if (datum instanceof TIMESTAMPLTZ)
      return utc;
    if (datum instanceof TIMESTAMPTZ)
    {
      if ((b[11] & 0x80) == 0)
        return utc.withOffsetSameInstant(ZoneOffset.ofHoursMinutes(b[11] - 20, b[12] - 60));
      int region = ((b[11] & 0x7F) << 6) | ((b[12] & 0xFC) >> 2);
      return utc.atZoneSameInstant(TimeZone.getTimeZone(ZONEIDMAP.getRegion(region)).toZoneId())
        .toOffsetDateTime();
    }
    return datum;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion()
  {
    return 1;
  }

  @Override
  public int getMinorVersion()
  {
    return 0;
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
