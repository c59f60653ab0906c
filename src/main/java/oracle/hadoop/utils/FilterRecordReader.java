package oracle.hadoop.utils;

import java.io.IOException;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * A record reader that passes on only the records of an inner reader that acceptKeyValue takes.
 * Each record's key and value are read from the inner reader once.
 */
public abstract class FilterRecordReader<K, V> extends RecordReader<K, V> {

  /** A record of the inner reader. */
  public static class Record<K, V> {
    K key;
    V value;

    public K getKey() {
      return key;
    }

    public V getValue() {
      return value;
    }
  }

  private final RecordReader<K, V> inner;
  private final Record<K, V> record = new Record<K, V>();

  public FilterRecordReader(RecordReader<K, V> inner) {
    this.inner = inner;
  }

  /**
   * @return whether the record is passed on
   */
  protected abstract boolean acceptKeyValue(Record<K, V> record)
      throws IOException, InterruptedException;

  @Override
  public void initialize(InputSplit split, TaskAttemptContext context)
      throws IOException, InterruptedException {
    inner.initialize(split, context);
  }

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException {
    while (inner.nextKeyValue()) {
      record.key = inner.getCurrentKey();
      record.value = inner.getCurrentValue();
      if (acceptKeyValue(record)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public K getCurrentKey() {
    return record.key;
  }

  @Override
  public V getCurrentValue() {
    return record.value;
  }

  @Override
  public float getProgress() throws IOException, InterruptedException {
    return inner.getProgress();
  }

  @Override
  public void close() throws IOException {
    inner.close();
  }
}
