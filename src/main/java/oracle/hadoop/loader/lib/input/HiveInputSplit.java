package oracle.hadoop.loader.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;

/**
 * A split of a Hive table or partition: the metastore Table and Partition, the table's job
 * properties, and the split of the table's own input format (a mapred or a mapreduce one), which
 * it reads with that format.
 */
public class HiveInputSplit extends InputSplit implements Writable {

  private Partition partition = null;
  private Table table = null;
  private JobConf jobProperties = new JobConf(false);
  /** A Writable mapred.InputSplit or mapreduce.InputSplit. */
  private Writable inner = null;

  /** Used by Hadoop to read the split in the task. */
  public HiveInputSplit() {
  }

  private HiveInputSplit(Partition partition, Table table, Configuration jobProperties,
                         Object inner) {
    this.partition = partition;
    this.table = table;
    for (Map.Entry<String, String> entry : jobProperties) {
      this.jobProperties.set(entry.getKey(), entry.getValue());
    }
    this.inner = (Writable) inner;
  }

  /**
   * @param job the job of the partition
   * @param partition the partition, or null for an unpartitioned table
   * @param table the table
   * @param jobProperties the table's job properties
   * @param split the split of the table's mapreduce input format
   */
  public HiveInputSplit(JobConf job, Partition partition, Table table,
                        Configuration jobProperties, InputSplit split) {
    this(partition, table, jobProperties, split);
  }

  /**
   * @param job the job of the partition
   * @param partition the partition, or null for an unpartitioned table
   * @param table the table
   * @param jobProperties the table's job properties
   * @param split the split of the table's mapred input format
   */
  public HiveInputSplit(JobConf job, Partition partition, Table table,
                        Configuration jobProperties, org.apache.hadoop.mapred.InputSplit split) {
    this(partition, table, jobProperties, split);
  }

  private StorageDescriptor getSd() {
    return (null == partition) ? table.getSd() : partition.getSd();
  }

  /**
   * @return the SerDe of the partition, or of the table, initialised with their properties
   */
  public Deserializer getDeserializer(Configuration conf) throws IOException {
    Properties tableProperties = MetaStoreUtils.getTableMetadata(table);
    Properties partitionProperties =
        (null == partition) ? null : MetaStoreUtils.getPartitionMetadata(partition, table);
    try {
      Deserializer deserializer = ReflectionUtils.newInstance(
          conf.getClassByName(getSd().getSerdeInfo().getSerializationLib())
              .asSubclass(Deserializer.class), conf);
      SerDeUtils.initializeSerDe(deserializer, conf, tableProperties, partitionProperties);
      return deserializer;
    } catch (ClassNotFoundException | SerDeException e) {
      throw new IOException(e);
    }
  }

  /** @return the names of the partition columns; none for an unpartitioned table */
  public List<String> getPartitionColumnNames() {
    List<String> names = new ArrayList<String>();
    for (FieldSchema key : getPartitionKeys()) {
      names.add(key.getName());
    }
    return names;
  }

  /** @return the Hive type names of the partition columns */
  public List<String> getPartitionColumnTypes() {
    List<String> types = new ArrayList<String>();
    for (FieldSchema key : getPartitionKeys()) {
      types.add(key.getType());
    }
    return types;
  }

  /** @return the values of the partition columns, as text */
  public List<String> getPartitionColumnValues() {
    return (null == partition) ? Collections.<String>emptyList() : partition.getValues();
  }

  private List<FieldSchema> getPartitionKeys() {
    return (null == partition) ? Collections.<FieldSchema>emptyList()
        : table.getPartitionKeys();
  }

  /**
   * @return an initialised reader of the inner split, with the table's input format
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public RecordReader<?, ? extends Writable> getRecordReader(TaskAttemptContext context)
      throws IOException, InterruptedException {
    JobConf job = new JobConf(context.getConfiguration());
    for (Map.Entry<String, String> entry : jobProperties) {
      job.set(entry.getKey(), entry.getValue());
    }
    Class<?> formatClass;
    try {
      formatClass = job.getClassByName(getSd().getInputFormat());
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
    Object format = ReflectionUtils.newInstance(formatClass, job);
    if (!(format instanceof org.apache.hadoop.mapred.InputFormat)) {
      TaskAttemptContext innerContext = new TaskAttemptContextImpl(job,
                                                                   context.getTaskAttemptID());
      RecordReader reader = ((InputFormat) format).createRecordReader((InputSplit) inner,
                                                                      innerContext);
      reader.initialize((InputSplit) inner, innerContext);
      return reader;
    }
    return new MapredRecordReader(((org.apache.hadoop.mapred.InputFormat) format)
        .getRecordReader((org.apache.hadoop.mapred.InputSplit) inner, job, Reporter.NULL));
  }

  /** A mapreduce view of a mapred record reader. */
  private static class MapredRecordReader<K, V extends Writable> extends RecordReader<K, V> {
    private final org.apache.hadoop.mapred.RecordReader<K, V> reader;
    private final K key;
    private final V value;

    MapredRecordReader(org.apache.hadoop.mapred.RecordReader<K, V> reader) {
      this.reader = reader;
      this.key = reader.createKey();
      this.value = reader.createValue();
    }

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) {
    }

    @Override
    public boolean nextKeyValue() throws IOException {
      return reader.next(key, value);
    }

    @Override
    public K getCurrentKey() {
      return key;
    }

    @Override
    public V getCurrentValue() {
      return value;
    }

    @Override
    public float getProgress() throws IOException {
      return reader.getProgress();
    }

    @Override
    public void close() throws IOException {
      reader.close();
    }
  }

  @Override
  public long getLength() throws IOException, InterruptedException {
    return (inner instanceof InputSplit) ? ((InputSplit) inner).getLength()
        : ((org.apache.hadoop.mapred.InputSplit) inner).getLength();
  }

  @Override
  public String[] getLocations() throws IOException, InterruptedException {
    return (inner instanceof InputSplit) ? ((InputSplit) inner).getLocations()
        : ((org.apache.hadoop.mapred.InputSplit) inner).getLocations();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    writeThrift(out, table);
    out.writeBoolean(null != partition);
    if (null != partition) {
      writeThrift(out, partition);
    }
    jobProperties.write(out);
    Text.writeString(out, inner.getClass().getName());
    inner.write(out);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    table = readThrift(in, new Table());
    partition = in.readBoolean() ? readThrift(in, new Partition()) : null;
    jobProperties = new JobConf(false);
    jobProperties.readFields(in);
    try {
      inner = (Writable) ReflectionUtils.newInstance(Class.forName(Text.readString(in)),
                                                     jobProperties);
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
    inner.readFields(in);
  }

  @SuppressWarnings("rawtypes")
  private static void writeThrift(DataOutput out, TBase object) throws IOException {
    try {
      byte[] bytes = new TSerializer(new TBinaryProtocol.Factory()).serialize(object);
      WritableUtils.writeVInt(out, bytes.length);
      out.write(bytes);
    } catch (TException e) {
      throw new IOException(e);
    }
  }

  @SuppressWarnings("rawtypes")
  private static <T extends TBase> T readThrift(DataInput in, T object) throws IOException {
    byte[] bytes = new byte[WritableUtils.readVInt(in)];
    in.readFully(bytes);
    try {
      new TDeserializer(new TBinaryProtocol.Factory()).deserialize(object, bytes);
      return object;
    } catch (TException e) {
      throw new IOException(e);
    }
  }

  @Override
  public String toString() {
    return table.getDbName() + "." + table.getTableName() +
        ((null == partition) ? "" : " " + partition.getValues()) + " " + inner;
  }
}
