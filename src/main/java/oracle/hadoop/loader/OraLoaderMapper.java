package oracle.hadoop.loader;

import java.io.IOException;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.utils.FSLogger;
import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * The mapper of the load job: it turns each input record into the values of the columns to load.
 * Each column takes its loader map field. A record with a value that can't be converted is
 * counted as a parse error, written with its key to the task's log, and skipped. When the load
 * is by partition, the record's key is the id of its partition; a record that no partition
 * holds is counted, logged and skipped the same way.
 */
public class OraLoaderMapper
  extends Mapper<Object, IndexedRecord, OraLoaderKey, OraLoaderRecord.OraRecordWritable>
{
  private final OraLoaderKey m_key = new OraLoaderKey(0);
  private OraLoaderRecord m_record;
  private String[] m_fields;
  private DBPartition m_partition;
  private FSLogger m_log;

  @Override
  protected void setup(Context context) throws IOException
  {
    Configuration conf = context.getConfiguration();
    try
    {
      DBMetadata dbmd = new LoaderMetadata(context).getDBMetadata();
      Column[] columns = dbmd.getTable().getColumnsToLoad().toArray(new Column[0]);
      m_record = new OraLoaderRecord(columns, dbmd.getNLSContext());
      m_partition = DBPartition.forLoad(conf, dbmd);
      m_fields = new String[columns.length];
      for (int i = 0; i < columns.length; i++)
        m_fields[i] = conf.get(OraLoaderConf.getLoaderMapFieldProperty(columns[i].getName()),
                               columns[i].getName());
    }
    catch (OraLoaderException e)
    {
      throw new IOException(e);
    }
    m_log = FSLogger.getInstance(context, "log", 100);
  }

  @Override
  protected void map(Object key, IndexedRecord value, Context context)
    throws IOException, InterruptedException
  {
    Schema schema = value.getSchema();
    OraLoaderKey dbKey = m_key;
    try
    {
      for (int i = 0; i < m_fields.length; i++)
      {
        Schema.Field field = schema.getField(m_fields[i]);
        InputField input = (field == null)
          ? InputField.error(m_fields[i], "the input record has no such field")
          : new InputField(m_fields[i], value.get(field.pos()));
        m_record.getDBColumn(i).setValue(input);
      }
      if (null != m_partition)
        dbKey = new OraLoaderKey(m_partition.getPartitionId(m_record));
    }
    catch (OraLoaderException e)
    {
      CounterManager.COUNTER counter = CounterManager.COUNTER.PARSE_ERROR;
      if (e.getCode() == OraLoaderException.CODE.PART_KEY_NOT_FOUND)
        counter = CounterManager.COUNTER.PART_KEY_NOT_FOUND;
      else if (e.getCode() == OraLoaderException.CODE.PART_MAX_PARTITION_EXCEEDED)
        counter = CounterManager.COUNTER.PART_MAX_PARTITION_EXCEEDED;
      context.getCounter(counter.getGroupDisplayName(), counter.getDisplayName()).increment(1);
      m_log.writeToLog(OraLoaderMapper.class, key + "\n", e.getMessage() + "\n");
      return;
    }
    context.write(dbKey, m_record.toWritable());
  }

  @Override
  protected void cleanup(Context context) throws IOException
  {
    m_log.close();
  }
}
