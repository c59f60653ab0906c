/*
 * Checks the timestamp DBColumn classes that DBColumnFactory makes for the example table's three
 * timestamp columns. Each column parses Text, String, Timestamp and Date input into its byte form
 * and its string form. columns reads the metadata with a chosen session time zone and builds one
 * column per loaded column from the NLS context's DBContext. parse wraps a value in an InputField
 * named F and returns the same column, so its value, isNull and string can be checked. A column
 * object is reused across parses: each parse replaces the previous value, and a failed parse
 * leaves it null.
 */
package oracle.hadoop.loader.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.junit.jupiter.api.Test;

/**
 * The timestamp columns of the example table (DBTIMEZONE +00:00), made by the factory from the
 * metadata file as a load makes them.
 */
public class TimestampColumnsTest
{
  private static Map<String, DBColumn> columns(String sessionZone) throws OraLoaderException
  {
    // Only the metadata file, the session zone and the three timestamp columns are set, so NOTES,
    // which the factory refuses, is never made here.
    Configuration conf = new Configuration(false);
    conf.set(OraLoaderConf.PROPERTY.TABLE_METADATA_FILE.toString(), "example/table_metadata.xml");
    conf.set(OraLoaderConf.PROPERTY.SESSION_TIME_ZONE.toString(), sessionZone);
    conf.set(OraLoaderConf.PROPERTY.LOADER_MAP_COLUMN_NAMES.toString(), "EV_TS,EV_TSTZ,EV_TSLTZ");
    DBMetadata dbmd = new LoaderMetadata(conf).getDBMetadata();
    // The factory receives only this context and the Column, so the session zone set above reaches
    // the columns through it.
    DBContext ctx = dbmd.getNLSContext().getDBContext();
    Map<String, DBColumn> map = new HashMap<String, DBColumn>();
    for (Column column : dbmd.getTable().getColumnsToLoad())
      map.put(column.getName(), DBColumnFactory.createColumn(ctx, column));
    return map;
  }

  private static DBColumn parse(DBColumn column, Object value) throws OraLoaderException
  {
    // F is the input field name that appears in error messages, as badInputFailsWithTheValue
    // shows.
    column.parse(new InputField("F", value));
    return column;
  }

  @Test
  public void timestampFromTextTimestampAndDate() throws Exception
  {
    DBColumn ts = columns("UTC").get("EV_TS");   // scale 6

    // rounding carries into the next second, the year and the 7-byte form
    parse(ts, new Text(" 2024-12-31 23:59:59.9999996 "));
    // No fraction is left after rounding, so seven bytes suffice, while the string form still
    // shows six zero digits.
    assertArrayEquals(new byte[] { 120, 125, 1, 1, 1, 1, 1 }, ts.value);
    assertEquals("2025-01-01 00:00:00.000000", ts.getStringValue());

    parse(ts, Timestamp.valueOf("2024-02-29 10:00:00.123456789"));
    // A nonzero fraction takes the 11-byte form; .123456789 rounds half up to .123457 at scale 6.
    assertEquals(11, ts.value.length);
    assertEquals("2024-02-29 10:00:00.123457", ts.getStringValue());
    assertEquals(Timestamp.valueOf("2024-02-29 10:00:00.123457"), ts.getTimestampValue());

    // A Date input becomes midnight of that day.
    parse(ts, java.sql.Date.valueOf("2024-05-06"));
    assertEquals("2024-05-06 00:00:00.000000", ts.getStringValue());

    // String input accepts a one-digit hour and a one-digit fraction, and the output pads the
    // fraction to the scale.
    parse(ts, "2024-05-06 7:08:09.5");
    assertEquals("2024-05-06 07:08:09.500000", ts.getStringValue());

    // Text that is blank after trimming is a null with an empty string form, the same as a null
    // input.
    parse(ts, new Text("   "));
    assertTrue(ts.isNull());
    assertEquals("", ts.getStringValue());
    parse(ts, null);
    assertTrue(ts.isNull());
  }

  @Test
  public void badInputFailsWithTheValue() throws Exception
  {
    DBColumn ts = columns("UTC").get("EV_TS");
    // Each string fails: month 13, a date with no time, a dot with no digits, ten fraction digits,
    // and a two-digit year.
    for (String bad : new String[] { "2024-13-01 00:00:00", "2024-01-01", "2024-01-01 00:00:00.",
                                     "2024-01-01 00:00:00.1234567891", "24-01-01 00:00:00" })
    {
      // The error quotes the input and names the column, and it leaves the reused column null.
      OraLoaderException e = assertThrows(OraLoaderException.class, () -> parse(ts, bad));
      assertEquals(OraLoaderException.CODE.PARSE_ERROR, e.getCode());
      assertTrue(e.getMessage().contains("\"" + bad + "\"") && e.getMessage().contains("EV_TS"),
                 e.getMessage());
      assertTrue(ts.isNull());
    }
    // An Integer has no conversion at all, which gets a different code from a badly formed value.
    OraLoaderException e = assertThrows(OraLoaderException.class, () -> parse(ts, 42));
    assertEquals(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE, e.getCode());
    DBColumn ltz = columns("UTC").get("EV_TSLTZ");
    // The LTZ column's message names its own class and the Java type it refused.
    e = assertThrows(OraLoaderException.class, () -> parse(ltz, 42L));
    assertTrue(e.getMessage().endsWith(
      "column EV_TSLTZ: TimestampLTZColumn does not support input of type class java.lang.Long"),
      e.getMessage());

    e = assertThrows(OraLoaderException.class,
                     () -> ts.parse(InputField.error("F", "no such field")));
    // An input field that failed upstream is reported with its field name, the column and the
    // reason.
    assertEquals("Input field F of column EV_TS could not be read: no such field", e.getMessage());
  }

  @Test
  public void timestampWithTimeZoneOffsetAndRegion() throws Exception
  {
    DBColumn tz = columns("-05:30").get("EV_TSTZ");   // scale 3
    parse(tz, "2024-06-01 10:00:00.5");
    // UTC fields 15:30:00, nanos, then the offset -05:30 as hour + 20 and minute + 60
    assertArrayEquals(new byte[] { 120, 124, 6, 1, 16, 31, 1, 29, -51, 101, 0, 15, 30 },
                      tz.value);
    // The .5 prints as .500 at scale 3, followed by the session offset.
    assertEquals("2024-06-01 10:00:00.500 -05:30", tz.getStringValue());

    // A region zone is kept by name rather than turned into an offset; in June New York is four
    // hours behind UTC.
    tz = columns("America/New_York").get("EV_TSTZ");
    // .9996 at scale 3 rounds up into the next second, 10:00:01.000.
    parse(tz, Timestamp.valueOf("2024-06-01 10:00:00.9996"));
    assertEquals(15, tz.value[4]);                // 14:00 UTC
    assertTrue((tz.value[11] & 0x80) != 0);       // a region
    assertEquals("2024-06-01 10:00:01.000 America/New_York", tz.getStringValue());
  }

  @Test
  public void timestampWithLocalTimeZoneInAnotherSessionZone() throws Exception
  {
    DBColumn ltz = columns("America/New_York").get("EV_TSLTZ");   // scale 9
    // The text is read in the session zone, then shifted to the database zone before it is stored;
    // in January New York is five hours behind UTC.
    parse(ltz, new Text("2024-01-15 08:00:00.123456789"));
    // stored in the database zone: 13:00 UTC
    assertArrayEquals(new byte[] { 120, 124, 1, 15, 14, 1, 1, 7, 91, -51, 21 }, ltz.value);
    // The string form converts back to the session zone and names it in upper case, with all nine
    // fraction digits.
    assertEquals("2024-01-15 08:00:00.123456789 AMERICA/NEW_YORK", ltz.getStringValue());

    // Under +02:00, 08:00 local is two hours ahead of the database zone's UTC.
    ltz = columns("+02:00").get("EV_TSLTZ");
    parse(ltz, "2024-01-15 08:00:00");
    assertEquals(7, ltz.value[4]);                // 06:00 UTC
    // A whole-second input still prints nine zero digits at scale 9.
    assertEquals("2024-01-15 08:00:00.000000000 +02:00", ltz.getStringValue());
  }

  @Test
  public void onlyTypesWithAColumnClassAreMade() throws Exception
  {
    Configuration conf = new Configuration(false);
    conf.set(OraLoaderConf.PROPERTY.TABLE_METADATA_FILE.toString(), "example/table_metadata.xml");
    // No column list is set, so getColumns includes NOTES at index 3.
    DBMetadata dbmd = new LoaderMetadata(conf).getDBMetadata();
    Column notes = dbmd.getTable().getColumns().get(3);
    // The factory refuses the CLOB column with a message naming the column and its type.
    OraLoaderException e = assertThrows(OraLoaderException.class, () ->
      DBColumnFactory.createColumn(dbmd.getNLSContext().getDBContext(), notes));
    assertEquals("Column NOTES has type CLOB, which cannot be loaded", e.getMessage());
  }
}
