package oracle.hadoop.loader;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.hadoop.loader.database.DBColumn;
import oracle.hadoop.loader.database.DBColumnFactory;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;

/**
 * The partitions of the target table by id: the id of a partition is its index in the table
 * metadata's list of partitions. The partitions that an interval table adds above its last
 * listed bound get the ids after those, one per interval. When the load is by partition, the
 * bounds of the partitions give the id of each record's partition.
 */
public class DBPartition
{
  /** The most partitions of one table, and the highest id. */
  public static final int MAX_PARTITION_ID = 1048575;

  private static final Pattern INTERVAL =
    Pattern.compile("NUMTO(?:YM|DS)INTERVAL\\(\\s*([1-9]\\d*)\\s*,\\s*" +
                    "'(YEAR|MONTH|DAY|HOUR|MINUTE|SECOND)'\\s*\\)", Pattern.CASE_INSENSITIVE);

  private final Table m_table;
  private final List<String> m_names;
  /** The index of each partition column among the columns to load, or -1 when not loaded. */
  private int[] m_keyIndexes;
  /** The partition column values of the record being placed. */
  private DBColumn[] m_key;
  /** The bounds by partition, each a value per partition column; null for MAXVALUE or DEFAULT. */
  private DBColumn[][][] m_bounds;
  /** For an interval table: the unit and the number of units of one interval. */
  private ChronoUnit m_intervalUnit = null;
  private long m_intervalLength;
  /** For an interval table: the last listed bound, where the intervals begin. */
  private LocalDateTime m_transition;

  public DBPartition(DBMetadata dbmd)
  {
    m_table = dbmd.getTable();
    m_names = m_table.getPartitionNames();
  }

  /**
   * @return the partitions that place the records of a load by partition, or null when the
   * load is not by partition or the table is not partitioned
   * @throws OraLoaderException (CONFIG) if the loader can't place rows in the table's partitions
   */
  public static DBPartition forLoad(Configuration conf, DBMetadata dbmd)
    throws OraLoaderException
  {
    if (!OraLoaderConf.getLoadByPartition(conf) || !dbmd.getTable().isPartitioned())
      return null;
    DBPartition partition = new DBPartition(dbmd);
    partition.readBounds(dbmd.getNLSContext().getDBContext());
    return partition;
  }

  private OraLoaderException notSupported(String reason)
  {
    return new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                  OraLoaderMessage.MSG.PART_NOT_SUPPORTED,
                                  m_table.getSchemaQualifiedName(), reason);
  }

  private void readBounds(DBContext dbCtx) throws OraLoaderException
  {
    Enums.PARTITION_TYPE type = m_table.getPartitionType();
    if (type != Enums.PARTITION_TYPE.RANGE && type != Enums.PARTITION_TYPE.LIST)
      throw notSupported("its partitioning is " + type);
    if (m_table.isCompositePartition())
      throw notSupported("it is composite partitioned");
    List<Column> keys = m_table.getPartitionColumns();
    List<Column> columns = m_table.getColumnsToLoad();
    m_keyIndexes = new int[keys.size()];
    m_key = new DBColumn[keys.size()];
    for (int k = 0; k < keys.size(); k++)
    {
      if (keys.get(k).getType() == Enums.COL_TYPE.TIMESTAMPTZ)
        throw notSupported("partition column " + keys.get(k).getName() +
                           " is TIMESTAMP WITH TIME ZONE");
      m_keyIndexes[k] = columns.indexOf(keys.get(k));
    }

    List<List<String[]>> bounds = m_table.getPartitionBounds();
    m_bounds = new DBColumn[m_names.size()][][];
    for (int p = 0; p < m_bounds.length; p++)
    {
      List<String[]> texts = (p < bounds.size()) ? bounds.get(p) : null;
      if (null == texts || texts.isEmpty() ||
          (type == Enums.PARTITION_TYPE.RANGE && texts.size() != 1))
        throw notSupported("partition " + m_names.get(p) + " has no bound");
      m_bounds[p] = new DBColumn[texts.size()][];
      for (int b = 0; b < texts.size(); b++)
        m_bounds[p][b] = readBound(dbCtx, keys, m_names.get(p), texts.get(b));
    }

    if (type == Enums.PARTITION_TYPE.RANGE && m_table.isIntervalPartition())
    {
      Matcher m = INTERVAL.matcher(m_table.getInterval().trim());
      if (keys.size() != 1 || m_bounds.length == 0 || !m.matches() ||
          null == m_bounds[m_bounds.length - 1][0][0])
        throw notSupported("interval " + m_table.getInterval() + " is not supported");
      m_intervalLength = Long.parseLong(m.group(1));
      String unit = m.group(2).toUpperCase();
      if (unit.equals("YEAR"))
        m_intervalLength *= 12;
      m_intervalUnit = unit.equals("YEAR") ? ChronoUnit.MONTHS : ChronoUnit.valueOf(unit + "S");
      m_transition = toDateTime(m_bounds[m_bounds.length - 1][0][0].getBytes());
    }
  }

  /**
   * @return the values of a bound: null for MAXVALUE or DEFAULT, a null value for NULL
   */
  private DBColumn[] readBound(DBContext dbCtx, List<Column> keys, String partition,
                               String[] texts) throws OraLoaderException
  {
    boolean isDefault = texts.length == 1 && "DEFAULT".equalsIgnoreCase(texts[0]);
    if (texts.length != keys.size() && !isDefault)
      throw notSupported("a bound of partition " + partition + " has " + texts.length +
                         " values for " + keys.size() + " partition columns");
    DBColumn[] bound = new DBColumn[texts.length];
    for (int k = 0; k < texts.length && !isDefault; k++)
    {
      if ("MAXVALUE".equalsIgnoreCase(texts[k]))
        continue;
      bound[k] = DBColumnFactory.createColumn(dbCtx, keys.get(k));
      try
      {
        if (!"NULL".equalsIgnoreCase(texts[k]))
          bound[k].setValue(new InputField(keys.get(k).getName(), texts[k]));
      }
      catch (OraLoaderException e)
      {
        throw notSupported("a bound of partition " + partition + ": " + e.getMessage());
      }
    }
    return bound;
  }

  /**
   * @return the name of the partition with the given id, or null for a partition that an
   * interval table adds
   * @throws OraLoaderException if the table has no partition of that id
   */
  public String getPartitionName(int id) throws OraLoaderException
  {
    if (m_table.isIntervalPartition() && id >= m_names.size() && id <= MAX_PARTITION_ID)
      return null;
    if (id < 0 || id >= m_names.size())
      throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                   OraLoaderMessage.MSG.INTERNAL_ERROR,
                                   "the table has no partition of id " + id);
    return m_names.get(id);
  }

  private static boolean isNull(DBColumn value)
  {
    return null == value || null == value.getBytes();
  }

  /**
   * Compares a key with a range bound, column by column. MAXVALUE is above every value, and
   * NULL above every other value.
   */
  private static int compare(DBColumn[] key, DBColumn[] bound)
  {
    for (int k = 0; k < bound.length; k++)
    {
      if (null == bound[k])
        return -1;
      if (isNull(key[k]))
        return 1;
      int c = key[k].compareTo(bound[k]);
      if (c != 0)
        return c;
    }
    return 0;
  }

  /** @return the date and time fields of a TIMESTAMP value's bytes */
  private static LocalDateTime toDateTime(byte[] b)
  {
    int nanos = (b.length < 11) ? 0 :
      ((b[7] & 0xff) << 24) | ((b[8] & 0xff) << 16) | ((b[9] & 0xff) << 8) | (b[10] & 0xff);
    return LocalDateTime.of(((b[0] & 0xff) - 100) * 100 + (b[1] & 0xff) - 100, b[2], b[3],
                            b[4] - 1, b[5] - 1, b[6] - 1, nanos);
  }

  /**
   * @return the id of the partition that holds the current values of a record
   * @throws OraLoaderException (PART_KEY_NOT_FOUND) if no partition holds them, or
   * (PART_MAX_PARTITION_EXCEEDED) if their interval partition's id would be past
   * MAX_PARTITION_ID
   */
  public int getPartitionId(OraLoaderRecord record) throws OraLoaderException
  {
    DBColumn[] key = m_key;
    for (int k = 0; k < key.length; k++)
      key[k] = (m_keyIndexes[k] < 0) ? null : record.getDBColumn(m_keyIndexes[k]);

    if (m_table.getPartitionType() == Enums.PARTITION_TYPE.LIST)
    {
      int defaultId = -1;
      for (int p = 0; p < m_bounds.length; p++)
      {
        for (DBColumn[] bound : m_bounds[p])
        {
          if (null == bound[0])
            defaultId = p;
          else if (listed(key, bound))
            return p;
        }
      }
      if (defaultId >= 0)
        return defaultId;
    }
    else
    {
      for (int p = 0; p < m_bounds.length; p++)
      {
        if (compare(key, m_bounds[p][0]) < 0)
          return p;
      }
      if (null != m_intervalUnit && !isNull(key[0]))
      {
        long id = m_bounds.length +
          m_intervalUnit.between(m_transition, toDateTime(key[0].getBytes())) / m_intervalLength;
        if (id > MAX_PARTITION_ID)
          throw new OraLoaderException(OraLoaderException.CODE.PART_MAX_PARTITION_EXCEEDED,
                                       OraLoaderMessage.MSG.PART_MAX_PARTITION_EXCEEDED,
                                       key[0], id, m_table.getSchemaQualifiedName(),
                                       MAX_PARTITION_ID);
        return (int)id;
      }
    }
    StringBuilder text = new StringBuilder();
    for (DBColumn value : key)
      text.append(text.length() == 0 ? "" : ", ").append(isNull(value) ? "NULL" : value);
    throw new OraLoaderException(OraLoaderException.CODE.PART_KEY_NOT_FOUND,
                                 OraLoaderMessage.MSG.PART_KEY_NOT_FOUND,
                                 m_table.getSchemaQualifiedName(), text);
  }

  /** @return whether a key equals a listed key, NULL equal to NULL */
  private static boolean listed(DBColumn[] key, DBColumn[] bound)
  {
    for (int k = 0; k < bound.length; k++)
    {
      if (isNull(key[k]) != isNull(bound[k]) ||
          (!isNull(key[k]) && key[k].compareTo(bound[k]) != 0))
        return false;
    }
    return true;
  }
}
