package oracle.hadoop.loader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.loader.database.DBColumn;
import oracle.hadoop.loader.database.DBColumnFactory;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.NLSContext;

import org.apache.hadoop.io.Writable;

/**
 * The values of one row, one DBColumn per column to load, in the order of the columns.
 */
public class OraLoaderRecord
{
  private final Column[] m_columns;
  private final DBColumn[] m_dbColumns;

  /**
   * @param columns the columns to load
   * @param nlsContext the database's settings, which the column values follow
   * @throws OraLoaderException if a column's type can't be loaded
   */
  public OraLoaderRecord(Column[] columns, NLSContext nlsContext) throws OraLoaderException
  {
    m_columns = columns;
    m_dbColumns = new DBColumn[columns.length];
    for (int i = 0; i < columns.length; i++)
      m_dbColumns[i] = DBColumnFactory.createColumn(nlsContext.getDBContext(), columns[i]);
  }

  /** @return the columns to load */
  public Column[] getColumns()
  {
    return m_columns;
  }

  /** @return the value of the column at index i */
  public DBColumn getDBColumn(int i)
  {
    return m_dbColumns[i];
  }

  /** Points the columns at the values of a writable. */
  public void wrap(OraRecordWritable writable)
  {
    for (int i = 0; i < m_dbColumns.length; i++)
      m_dbColumns[i].setBytes(writable.m_values[i]);
  }

  /** @return a writable that holds the current values */
  public OraRecordWritable toWritable()
  {
    OraRecordWritable writable = new OraRecordWritable();
    writable.m_values = new byte[m_dbColumns.length][];
    for (int i = 0; i < m_dbColumns.length; i++)
      writable.m_values[i] = m_dbColumns[i].getBytes();
    return writable;
  }

  /** @return the number of bytes of the current values */
  public long getLength()
  {
    long length = 0;
    for (DBColumn column : m_dbColumns)
      length += (column.getBytes() == null) ? 0 : column.getBytes().length;
    return length;
  }

  /**
   * The values of a row as they go from the mappers to the output: the bytes of each column, a
   * null value kept apart from an empty one.
   */
  public static class OraRecordWritable implements Writable
  {
    private byte[][] m_values = new byte[0][];

    @Override
    public void write(DataOutput out) throws IOException
    {
      out.writeInt(m_values.length);
      for (byte[] value : m_values)
      {
        out.writeInt(value == null ? -1 : value.length);
        if (value != null)
          out.write(value);
      }
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
      m_values = new byte[in.readInt()][];
      for (int i = 0; i < m_values.length; i++)
      {
        int length = in.readInt();
        if (length >= 0)
        {
          m_values[i] = new byte[length];
          in.readFully(m_values[i]);
        }
      }
    }
  }
}
