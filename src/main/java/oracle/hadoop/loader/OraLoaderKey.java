package oracle.hadoop.loader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

/**
 * The key of a record on its way to the database: the id of the table partition the record
 * belongs in. Keys sort by partition, so a reducer gets the records partition by partition.
 */
public class OraLoaderKey implements WritableComparable<OraLoaderKey>
{
  private int m_dbPartitionId;

  public OraLoaderKey()
  {
  }

  /** @param dbPartitionId the id of the record's partition (see DBPartition) */
  public OraLoaderKey(int dbPartitionId)
  {
    m_dbPartitionId = dbPartitionId;
  }

  /** @return the id of the record's partition */
  public int getDBPartitionId()
  {
    return m_dbPartitionId;
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    out.writeInt(m_dbPartitionId);
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    m_dbPartitionId = in.readInt();
  }

  @Override
  public int compareTo(OraLoaderKey o)
  {
    return Integer.compare(m_dbPartitionId, o.m_dbPartitionId);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof OraLoaderKey && ((OraLoaderKey)o).m_dbPartitionId == m_dbPartitionId;
  }

  @Override
  public int hashCode()
  {
    return m_dbPartitionId;
  }
}
