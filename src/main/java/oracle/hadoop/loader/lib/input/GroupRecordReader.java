/*
 * Chains record readers over the inner splits of a group split, opening each one only when the one
 * before it runs dry. initialize must be called first: it keeps the task context, the split list
 * and one instance of the inner format, which makes every inner reader. nextKeyValue and
 * getProgress share index and reader.
 */
package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Reads the inner splits of a GroupInputSplit one after another, each with a record reader of
 * the inner input format.
 */
public class GroupRecordReader<K, V> extends RecordReader<K, V> {

  private final Class<? extends InputFormat<K, V>> inputFormatClass;
  private InputFormat<K, V> inputFormat;
  private TaskAttemptContext context;
  private List<InputSplit> splits;
  /** The index of the split being read. */
  private int index = -1;
  private RecordReader<K, V> reader = null;

  public GroupRecordReader(Class<? extends InputFormat<K, V>> inputFormatClass) {
    this.inputFormatClass = inputFormatClass;
  }

  @Override
  public void initialize(InputSplit split, TaskAttemptContext context)
      throws IOException, InterruptedException {
    this.context = context;
    this.splits = ((GroupInputSplit) split).getSplits();
    this.inputFormat = ReflectionUtils.newInstance(inputFormatClass,
                                                   context.getConfiguration());
  }

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException {
    // This loops rather than checking once, so an empty inner split is passed over: its reader is
    // closed and the next split is opened until one gives a record or none remain.
    while (null == reader || !reader.nextKeyValue()) {
      if (null != reader) {
        reader.close();
        reader = null;
      }
      // index starts at -1, so the first call opens split 0. Once every split is used, later calls
      // keep returning false.
      if (++index >= splits.size()) {
        return false;
      }
      InputSplit split = splits.get(index);
      reader = inputFormat.createRecordReader(split, context);
      reader.initialize(split, context);
    }
    return true;
  }

  @Override
  public K getCurrentKey() throws IOException, InterruptedException {
    return reader.getCurrentKey();
  }

  @Override
  public V getCurrentValue() throws IOException, InterruptedException {
    return reader.getCurrentValue();
  }

  @Override
  public float getProgress() throws IOException, InterruptedException {
    if (splits.isEmpty() || index >= splits.size()) {
      return 1.0f;
    }
    float inSplit = (null == reader) ? 0.0f : reader.getProgress();
    // Each finished split counts as a whole one. For example, with 4 splits and split 1 half read,
    // this gives (1 + 0.5) / 4 = 0.375.
    return (Math.max(index, 0) + inSplit) / splits.size();
  }

  @Override
  public void close() throws IOException {
    if (null != reader) {
      reader.close();
      reader = null;
    }
  }
}
