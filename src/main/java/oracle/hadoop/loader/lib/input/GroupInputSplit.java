package oracle.hadoop.loader.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * The split that GroupInputFormat hands to a task: a group of splits of the inner input format,
 * read one after another. It carries its inner splits, which must be Writable, to the task.
 */
public class GroupInputSplit extends InputSplit implements Writable {

  private final List<InputSplit> splits = new ArrayList<InputSplit>();
  private String[] locations = new String[0];

  /** Used by Hadoop to read the split in the task. */
  public GroupInputSplit() {
  }

  GroupInputSplit(List<InputSplit> splits, String[] locations) {
    this.splits.addAll(splits);
    this.locations = locations;
  }

  /** @return the inner splits */
  List<InputSplit> getSplits() {
    return splits;
  }

  @Override
  public long getLength() throws IOException, InterruptedException {
    long length = 0;
    for (InputSplit split : splits) {
      length += split.getLength();
    }
    return length;
  }

  @Override
  public String[] getLocations() {
    return locations;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(locations.length);
    for (String location : locations) {
      Text.writeString(out, location);
    }
    out.writeInt(splits.size());
    for (InputSplit split : splits) {
      Text.writeString(out, split.getClass().getName());
      ((Writable) split).write(out);
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    locations = new String[in.readInt()];
    for (int i = 0; i < locations.length; i++) {
      locations[i] = Text.readString(in);
    }
    splits.clear();
    for (int i = in.readInt(); i > 0; i--) {
      String className = Text.readString(in);
      try {
        Writable split = (Writable) ReflectionUtils.newInstance(Class.forName(className),
                                                                 new Configuration(false));
        split.readFields(in);
        splits.add((InputSplit) split);
      } catch (ClassNotFoundException e) {
        throw new IOException(e);
      }
    }
  }

  @Override
  public String toString() {
    return "GroupInputSplit " + splits + " on " + Arrays.toString(locations);
  }
}
