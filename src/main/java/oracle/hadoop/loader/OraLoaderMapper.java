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
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * The mapper of the load job: it turns each input record into the values of the columns to load.
 * Each column takes its loader map field. A record with a value that can't be converted is
 * counted as a parse error, written with its key to the task's log, and skipped.
 */
public class OraLoaderMapper
  extends Mapper<Object, IndexedRecord, OraLoaderKey, OraLoaderRecord.OraRecordWritable>
{
  private final OraLoaderKey m_key = new OraLoaderKey(0);
  private OraLoaderRecord m_record;
  private String[] m_fields;
  private Counter m_parseErrors;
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
      m_fields = new String[columns.length];
      for (int i = 0; i < columns.length; i++)
        m_fields[i] = conf.get(OraLoaderConf.getLoaderMapFieldProperty(columns[i].getName()),
                               columns[i].getName());
    }
    catch (OraLoaderException e)
    {
      throw new IOException(e);
    }
    m_parseErrors = context.getCounter(CounterManager.COUNTER.PARSE_ERROR.getGroupDisplayName(),
                                       CounterManager.COUNTER.PARSE_ERROR.getDisplayName());
    m_log = FSLogger.getInstance(context, "log", 100);
  }

  @Override
  protected void map(Object key, IndexedRecord value, Context context)
    throws IOException, InterruptedException
  {
    Schema schema = value.getSchema();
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
    }
    catch (OraLoaderException e)
    {
      m_parseErrors.increment(1);
      m_log.writeToLog(OraLoaderMapper.class, key + "\n", e.getMessage() + "\n");
      return;
    }
    context.write(m_key, m_record.toWritable());
  }

  @Override
  protected void cleanup(Context context) throws IOException
  {
    m_log.close();
  }
}
