package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Groups files, or parts of files, into at most a target number of CombineFileSplits, of about
 * the same size. The files are the ones set with setListStatus, or else the job's input files.
 * A file whose name tells a codec that can't be split, such as .gz, is never cut.
 */
public class TargetCombineFileInputFormat extends CombineFileInputFormat<Object, Object> {

  /** The files to group; null for the job's input files. */
  private List<FileStatus> listStatus = null;

  /**
   * Makes the split that reads a part of a file.
   */
  public interface SplitMaker<T extends InputSplit> {
    T makeSplit(Path path, long start, long length) throws IOException;
  }

  /** Makes FileSplits. */
  public static class FileSplitMaker implements SplitMaker<FileSplit> {
    @Override
    public FileSplit makeSplit(Path path, long start, long length) {
      return new FileSplit(path, start, length, null);
    }
  }

  /** Gives back the premade split that a fake path stands for. */
  public static class PremadeSplitMaker implements SplitMaker<InputSplit> {
    private final Map<Path, InputSplit> premadeSplits;

    public PremadeSplitMaker(Map<Path, InputSplit> premadeSplits) {
      this.premadeSplits = premadeSplits;
    }

    @Override
    public InputSplit makeSplit(Path path, long start, long length) {
      return premadeSplits.get(path);
    }
  }

  public static TargetCombineFileInputFormat getInstance() {
    return new TargetCombineFileInputFormat();
  }

  /** Sets the files to group; null for the job's input files. */
  public void setListStatus(List<FileStatus> listStatus) {
    this.listStatus = listStatus;
  }

  @Override
  protected List<FileStatus> listStatus(JobContext job) throws IOException {
    return (null == listStatus) ? super.listStatus(job) : listStatus;
  }

  /**
   * @return at most maxSplits CombineFileSplits that cover the files
   */
  public List<InputSplit> getSplits(JobContext job, int maxSplits) throws IOException {
    // listed once: super.getSplits lists again through listStatus
    listStatus = listStatus(job);
    long total = 0;
    for (FileStatus status : listStatus) {
      total += status.getLen();
    }
    // Every split but the last reaches the maximum size, so there are at most maxSplits of them
    // on one host; splits of many hosts are merged below.
    setMaxSplitSize(Math.max(1, (total + maxSplits - 1) / maxSplits));
    setMinSplitSizeNode(0);
    setMinSplitSizeRack(0);
    List<InputSplit> splits = super.getSplits(job);
    while (splits.size() > maxSplits) {
      CombineFileSplit a = (CombineFileSplit) splits.remove(splits.size() - 1);
      CombineFileSplit b = (CombineFileSplit) splits.remove(splits.size() - 1);
      List<Path> paths = new ArrayList<Path>(Arrays.asList(b.getPaths()));
      paths.addAll(Arrays.asList(a.getPaths()));
      long[] starts = concat(b.getStartOffsets(), a.getStartOffsets());
      long[] lengths = concat(b.getLengths(), a.getLengths());
      splits.add(new CombineFileSplit(paths.toArray(new Path[0]), starts, lengths,
                                      b.getLocations()));
    }
    return splits;
  }

  private static long[] concat(long[] a, long[] b) {
    long[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  /**
   * Makes the group split of a CombineFileSplit: one inner split per part of a file.
   */
  public static InputSplit makeInputSplitGroup(Configuration conf, CombineFileSplit split,
                                               SplitMaker<?> splitMaker) throws IOException {
    List<InputSplit> splits = new ArrayList<InputSplit>(split.getNumPaths());
    for (int i = 0; i < split.getNumPaths(); i++) {
      splits.add(splitMaker.makeSplit(split.getPath(i), split.getOffset(i), split.getLength(i)));
    }
    return new GroupInputSplit(splits, split.getLocations());
  }

  /** Not used: the group splits are read by GroupRecordReader. */
  @Override
  public RecordReader<Object, Object> createRecordReader(InputSplit split,
                                                         TaskAttemptContext context) {
    throw new UnsupportedOperationException();
  }
}
