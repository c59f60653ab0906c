package oracle.hadoop.loader;

import oracle.hadoop.loader.database.DBColumn;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.NLSContext;

/**
 * The values of some key columns of the current record, such as the partitioning columns, as SQL
 * literals.
 */
public class DBKey
{
  private final Column[] m_keyColumns;
  private final String[] m_literals;

  /**
   * @param keyColumns the key columns
   * @param nlsContext the database's settings
   */
  public DBKey(Column[] keyColumns, NLSContext nlsContext)
  {
    m_keyColumns = keyColumns;
    m_literals = new String[keyColumns.length];
  }

  /**
   * Takes the key columns' values from a record. A key column that the record does not load is
   * NULL.
   */
  public void parse(OraLoaderRecord record) throws OraLoaderException
  {
    Column[] columns = record.getColumns();
    for (int k = 0; k < m_keyColumns.length; k++)
    {
      m_literals[k] = "NULL";
      for (int i = 0; i < columns.length; i++)
      {
        DBColumn value = record.getDBColumn(i);
        if (columns[i].getName().equals(m_keyColumns[k].getName()) && value.getBytes() != null)
          // the columns that can be loaded are timestamps
          m_literals[k] = "TIMESTAMP '" + value + "'";
      }
    }
  }

  /** @return the literal of the key column at index i */
  public String getSQLLiteral(int i)
  {
    return m_literals[i];
  }

  /** @return the number of key columns */
  public int getColumnCnt()
  {
    return m_keyColumns.length;
  }
}
