package oracle.hadoop.loader.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;

import org.xml.sax.SAXException;

/**
 * A TABLE element: the owner and name (SCHEMA_OBJ), the columns (COL_LIST_ITEM) and the
 * partitioning (PART_OBJ: PARTTYPE and SUBPARTTYPE per Enums.PARTITION_TYPE, INTERVAL_STR for an
 * interval partitioned table, the NAMEs of PARTCOLS and SUBPARTCOLS, and the NAME and BOUNDs of
 * each PART_LIST_ITEM) of the target table. A BOUND holds one VALUE per partition column.
 */
public class Table extends ElementHandler implements ITable
{
  private Schema m_schema = null;
  private final List<Column> m_columns = new ArrayList<Column>();
  private List<Column> m_columnsToLoad = m_columns;

  private Enums.PARTITION_TYPE m_partType = null;
  private Enums.PARTITION_TYPE m_subpartType = null;
  private String m_interval = null;
  private final List<String> m_partColNames = new ArrayList<String>();
  private final List<String> m_subpartColNames = new ArrayList<String>();
  private final List<Column> m_partCols = new ArrayList<Column>();
  private final List<Column> m_subpartCols = new ArrayList<Column>();
  private final List<String> m_partitionNames = new ArrayList<String>();
  private final List<List<String[]>> m_partitionBounds = new ArrayList<List<String[]>>();
  private final List<String[]> m_bounds = new ArrayList<String[]>();
  private final List<String> m_values = new ArrayList<String>();

  Table(MetadataHandler parent, String qName, HandlerDelegator delegator)
  {
    super(parent, qName, delegator);
  }

  @Override
  MetadataHandler child(String qName)
  {
    if (m_parents.size() == 1 && "SCHEMA_OBJ".equals(qName))
      return m_schema = new Schema(this, qName, m_delegator);
    if ("COL_LIST_ITEM".equals(qName))
    {
      Column column = new Column(this, qName, m_delegator);
      m_columns.add(column);
      return column;
    }
    return null;
  }

  @Override
  void leaf(String parent, String qName, String text)
  {
    if ("PART_OBJ".equals(parent))
    {
      if ("PARTTYPE".equals(qName))
        m_partType = Enums.PARTITION_TYPE.getName(Integer.parseInt(text.trim()));
      else if ("SUBPARTTYPE".equals(qName))
        m_subpartType = Enums.PARTITION_TYPE.getName(Integer.parseInt(text.trim()));
      else if ("INTERVAL_STR".equals(qName))
        m_interval = text.trim();
    }
    else if ("NAME".equals(qName))
    {
      if ("PARTCOLS".equals(parent))
        m_partColNames.add(text);
      else if ("SUBPARTCOLS".equals(parent))
        m_subpartColNames.add(text);
      else if ("PART_LIST_ITEM".equals(parent))
        m_partitionNames.add(text);
    }
    else if ("VALUE".equals(qName) && "BOUND".equals(parent))
      m_values.add(text.trim());
    else if ("BOUND".equals(qName) && "PART_LIST_ITEM".equals(parent))
    {
      m_bounds.add(m_values.toArray(new String[0]));
      m_values.clear();
    }
    else if ("PART_LIST_ITEM".equals(qName))
    {
      m_partitionBounds.add(new ArrayList<String[]>(m_bounds));
      m_bounds.clear();
    }
  }

  @Override
  void done() throws SAXException
  {
    try
    {
      find(m_partColNames, m_partCols);
      find(m_subpartColNames, m_subpartCols);
    }
    catch (OraLoaderException e)
    {
      throw new SAXException(e.getMessage());
    }
  }

  /**
   * Adds the columns of the given names to a list.
   * @throws OraLoaderException if the table has no column of one of the names
   */
  private void find(List<String> names, List<Column> columns) throws OraLoaderException
  {
    for (String name : names)
    {
      Column found = null;
      for (Column column : m_columns)
      {
        if (column.getName().equals(name))
          found = column;
      }
      if (null == found)
        throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                     OraLoaderMessage.MSG.COLUMN_NOT_IN_TABLE,
                                     name, getSchemaQualifiedName());
      columns.add(found);
    }
  }

  /**
   * Limits the columns to load to the given ones, in their order.
   * @param names the names of the columns to load; all columns when empty
   * @throws OraLoaderException if the table has no column of one of the names
   */
  void setColumnsToLoad(String[] names) throws OraLoaderException
  {
    if (names.length == 0)
      return;
    m_columnsToLoad = new ArrayList<Column>();
    find(Arrays.asList(names), m_columnsToLoad);
  }

  /** @return the owner of the table */
  public String getOwner()
  {
    return m_schema.getOwnerName();
  }

  /** @return the name of the table */
  public String getName()
  {
    return m_schema.getName();
  }

  /** @return "OWNER"."NAME" */
  public String getSchemaQualifiedName()
  {
    return MiscUtils.enquoteDouble(getOwner()) + "." + MiscUtils.enquoteDouble(getName());
  }

  @Override
  public List<Column> getColumns()
  {
    return m_columns;
  }

  /** @return the columns of the loader map's column names when set, else all columns */
  public List<Column> getColumnsToLoad()
  {
    return m_columnsToLoad;
  }

  /** @return whether the table is partitioned */
  public boolean isPartitioned()
  {
    return null != m_partType;
  }

  /** @return the partitioning type, or null when the table is not partitioned */
  public Enums.PARTITION_TYPE getPartitionType()
  {
    return m_partType;
  }

  /** @return whether the table is interval partitioned */
  public boolean isIntervalPartition()
  {
    return isPartitioned() && !MiscUtils.isNullOrEmpty(m_interval);
  }

  /** @return whether the partitions are subpartitioned */
  public boolean isCompositePartition()
  {
    return isPartitioned() && null != m_subpartType &&
      m_subpartType != Enums.PARTITION_TYPE.UNSUPPORTED;
  }

  /** @return the partition key columns */
  public List<Column> getPartitionColumns()
  {
    return m_partCols;
  }

  /** @return the subpartition key columns */
  public List<Column> getSubpartitionColumns()
  {
    return m_subpartCols;
  }

  /** @return the names of the partitions, in the file's order */
  public List<String> getPartitionNames()
  {
    return m_partitionNames;
  }

  /**
   * @return the bounds of each partition, in the order of getPartitionNames(): for RANGE its
   * upper bound, for LIST the keys it lists; each bound holds one text per partition column
   */
  public List<List<String[]>> getPartitionBounds()
  {
    return m_partitionBounds;
  }

  /** @return the interval of an interval partitioned table, such as NUMTOYMINTERVAL(1,'MONTH') */
  public String getInterval()
  {
    return m_interval;
  }
}
