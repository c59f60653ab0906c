/*
 * Checks how DBPartition maps a timestamp to a partition id, using metadata built as XML for a
 * table whose only column, TS, is its partition key. Each test rebuilds the metadata with table()
 * and then probes ids with id() or error codes with error().
 */
package oracle.hadoop.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;

/**
 * The partition ids of records, from the bounds of a one-column table's partitions.
 */
public class DBPartitionTest
{
  private DBMetadata m_dbmd;
  private DBPartition m_partition;
  private OraLoaderRecord m_record;

  /** Reads a table partitioned on its TIMESTAMP column TS; each BOUND holds one value. */
  private void table(int partType, String interval, String... partitions) throws Exception
  {
    StringBuilder xml = new StringBuilder(
      "<T><TABLE><SCHEMA_OBJ><OWNER_NAME>O</OWNER_NAME><NAME>T</NAME></SCHEMA_OBJ>" +
      "<COL_LIST><COL_LIST_ITEM><COL_NUM>1</COL_NUM><NAME>TS</NAME><TYPE_NUM>180</TYPE_NUM>" +
      "<SCALE>6</SCALE></COL_LIST_ITEM></COL_LIST><PART_OBJ><PARTTYPE>" + partType +
      "</PARTTYPE><INTERVAL_STR>" + interval + "</INTERVAL_STR>" +
      "<PARTCOLS><NAME>TS</NAME></PARTCOLS><PART_LIST>");
    for (String partition : partitions)
    {
      // A spec such as "PA=v1;v2" names the partition before '=' and lists its bound values after
      // it, separated by ';'.
      String[] values = partition.split("=")[1].split(";");
      xml.append("<PART_LIST_ITEM><NAME>").append(partition.split("=")[0]).append("</NAME>");
      for (String value : values)
        xml.append("<BOUND><VALUE>").append(value).append("</VALUE></BOUND>");
      xml.append("</PART_LIST_ITEM>");
    }
    xml.append("</PART_LIST></PART_OBJ></TABLE><DB_PROPERTIES><DBTIMEZONE>+00:00</DBTIMEZONE>" +
               "<NLS_CHARACTERSET_ID>873</NLS_CHARACTERSET_ID></DB_PROPERTIES></T>");
    // Configuration(false) skips Hadoop's default resources, so only the setting below is present.
    Configuration conf = new Configuration(false);
    conf.setBoolean(OraLoaderConf.PROPERTY.LOAD_BY_PARTITION.toString(), true);
    m_dbmd = DBMetadata.parse(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")), conf);
    m_partition = DBPartition.forLoad(conf, m_dbmd);
    m_record = new OraLoaderRecord(m_dbmd.getTable().getColumnsToLoad().toArray(new Column[0]),
                                   m_dbmd.getNLSContext());
  }

  /** @return the partition id of a record whose TS is the given text, or NULL for null */
  private int id(String ts) throws OraLoaderException
  {
    // The one record is reused; each call replaces the value of its only column.
    m_record.getDBColumn(0).setValue(new InputField("ts", ts));
    return m_partition.getPartitionId(m_record);
  }

  private OraLoaderException.CODE error(String ts)
  {
    return assertThrows(OraLoaderException.class, () -> id(ts)).getCode();
  }

  @Test
  public void intervalPartitionsGetAnIdPerInterval() throws Exception
  {
    table(1, "NUMTOYMINTERVAL(1,'MONTH')",
          "P2023=2024-01-01 00:00:00", "PJAN=2024-02-01 00:00:00");
    // A value before the first bound gets id 0, and a bound value itself gets the next id, so each
    // bound is an exclusive upper limit.
    assertEquals(0, id("2023-12-31 23:59:59.999"));
    assertEquals(1, id("2024-01-01 00:00:00"));
    // Ids past the last named partition count months from the last bound: 2024-03-01 is one month
    // on, id 3, and 2026-02-10 is 24 months on, id 2 + 24.
    assertEquals(2, id("2024-02-01 00:00:00"));
    assertEquals(2, id("2024-02-29 23:59:59.5"));
    assertEquals(3, id("2024-03-01 00:00:00"));
    assertEquals(2 + 24, id("2026-02-10 00:00:00"));
    assertEquals(OraLoaderException.CODE.PART_KEY_NOT_FOUND, error(null));
    // Id 3 comes from an interval, not from a named partition, so it has no name.
    assertEquals(null, m_partition.getPartitionName(3));

    table(1, "NUMTODSINTERVAL(1,'SECOND')", "P2023=2024-01-01 00:00:00");
    // With one-second intervals, 5.5 seconds past the only bound falls 5 intervals after id 1.
    assertEquals(1 + 5, id("2024-01-01 00:00:05.5"));
    // A month of one-second intervals gives an id beyond the allowed number of partitions.
    assertEquals(OraLoaderException.CODE.PART_MAX_PARTITION_EXCEEDED, error("2024-02-01 00:00:00"));
  }

  @Test
  public void listPartitionsWithDefault() throws Exception
  {
    // Ids follow the order of the partitions; NULL and DEFAULT are given as bound values, and the
    // value not listed goes to the DEFAULT partition.
    table(4, "", "PA=2024-01-01 00:00:00;2024-06-01 00:00:00", "PNULL=NULL", "POTHER=DEFAULT");
    assertEquals(0, id("2024-06-01 00:00:00"));
    assertEquals(1, id(null));
    assertEquals(2, id("2024-06-01 00:00:01"));

    table(4, "", "PA=2024-01-01 00:00:00");
    // Without a NULL or DEFAULT partition, a null key matches none.
    assertEquals(OraLoaderException.CODE.PART_KEY_NOT_FOUND, error(null));
  }
}
