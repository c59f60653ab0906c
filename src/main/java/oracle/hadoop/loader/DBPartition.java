package oracle.hadoop.loader;

import java.util.List;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.DBMetadata;

/**
 * The partitions of the target table by id: the id of a partition is its index in the table
 * metadata's list of partitions.
 */
public class DBPartition
{
  private final List<String> m_names;

  public DBPartition(DBMetadata dbmd)
  {
    m_names = dbmd.getTable().getPartitionNames();
  }

  /**
   * @return the name of the partition with the given id
   * @throws OraLoaderException if the table has no partition of that id
   */
  public String getPartitionName(int id) throws OraLoaderException
  {
    if (id < 0 || id >= m_names.size())
      throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                   OraLoaderMessage.MSG.INTERNAL_ERROR,
                                   "the table has no partition of id " + id);
    return m_names.get(id);
  }
}
