package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.io.RCFileInputFormat;
import org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.util.ReflectionUtils;

/** A coalescing wrapper around an inner InputFormat and its
 * RecordReader.
 *
 */
public class GroupInputFormat<K, V> extends InputFormat<K, V> {

  protected static final String PROPERTY_BASE =
      "oracle.hadoop.loader.input.group";

  public static final String PROPERTY_INNER_INPUTFORMAT_CLASS =
      PROPERTY_BASE+".innerInputFormatClass";

  public static final String PROPERTY_MAX_SPLITS =
      PROPERTY_BASE+".maxSplits";

  protected static final Log LOG =
      LogFactory.getLog(GroupInputFormat.class);

  /**
   * {@inheritDoc}
   * Combines the inputs of the inner InputFormat into at most
   * maxSplits grouped splits.
   *
   * @param jobContext information about the job
   * @return the list of grouped splits
   */
  @Override
  public List<InputSplit>
  getSplits(JobContext jobContext) throws IOException, InterruptedException {

    Configuration conf = jobContext.getConfiguration();

    // maximum number of grouped splits to produce
    int maxSplits = getMaxSplits(conf);

    if (LOG.isDebugEnabled()) {
      LOG.debug("MaxSplits = " + maxSplits);
    }

    // Null when the inner class property is unset or names a class that cannot be loaded.
    final InputFormat inputFormat = getInnerInputFormat(conf);
    if (null == inputFormat) {
      // Should be Unreachable
      throw new RuntimeException(
          OraLoaderMessage.getString(OraLoaderMessage.MSG.INTERNAL_ERROR,
                                     "input format not set"));
    }

    // get the splits using the TargetCombineFileInputFormat 
    TargetCombineFileInputFormat targetCombineInputFormat =
        TargetCombineFileInputFormat.getInstance();

    final List<FileStatus> fileStatuses;
    final TargetCombineFileInputFormat.SplitMaker splitMaker;
    // special case so AvroInputSplit match avro file boundaries
    if (inputFormat.getClass() == AvroInputFormat.class) {
      final AvroInputFormat avroInputFormat= (AvroInputFormat) inputFormat;
      fileStatuses = avroInputFormat.listStatus(jobContext);

      splitMaker = new TargetCombineFileInputFormat.FileSplitMaker();
    } else if (inputFormat instanceof TextInputFormat) {
      // Unlike the Avro and Hive checks this uses instanceof, so TextInputFormat subclasses land
      // here too, with no status list.
      fileStatuses = null;
      
      splitMaker = new TargetCombineFileInputFormat.FileSplitMaker();
    } else if (inputFormat.getClass() == HiveToAvroInputFormat.class) {
      // Hive2AvroGlue collects the file statuses and also makes the splits.
      final Hive2AvroGlue hiveToAvroInputFormat = new Hive2AvroGlue();

      fileStatuses = hiveToAvroInputFormat.listStatus(jobContext);
      splitMaker = hiveToAvroInputFormat;
    } else { // generic
      // Generic path: each inner split is described as a fake one-block file of the split's length
      // and hosts. The combiner can then group the splits. The fake path is mapped back to the
      // original split.
      List<InputSplit> inputSplits = inputFormat.getSplits(jobContext);
      final int numSplits = inputSplits.size();

      if (LOG.isDebugEnabled()) {
        LOG.debug("inner splits: " + inputSplits);
      }

      fileStatuses = new ArrayList<FileStatus>(numSplits);

      final Map<Path, InputSplit> premadeSplitMap = new
        HashMap<Path, InputSplit>(numSplits);

      for (InputSplit iSplit : inputSplits) {
        
        // Numbered by the map's size, so the names are unique within this call: fake_path_0.gz,
        // fake_path_1.gz, and so on.
        final Path fakePath = getFakeStatusPath(premadeSplitMap.size());
        premadeSplitMap.put(fakePath, iSplit);
        final FileStatus fileStatus = getFakeStatus(fakePath, iSplit);
        
        fileStatuses.add(fileStatus);
      }      

      splitMaker = new TargetCombineFileInputFormat.PremadeSplitMaker(premadeSplitMap);
    }

    // Must be set before getSplits below, which groups these statuses into at most maxSplits
    // CombineFileSplits.
    targetCombineInputFormat.setListStatus(fileStatuses);

    final List<InputSplit> combinedSplits =  targetCombineInputFormat.getSplits(jobContext,
        maxSplits);
    final int numCombinedSplits = combinedSplits.size();
    final List<InputSplit> resGroups = new ArrayList<InputSplit>(numCombinedSplits);
    for (InputSplit combineSplit : combinedSplits) {
      final CombineFileSplit cfSplit = (CombineFileSplit) combineSplit;
      // Each combined split is turned into a grouped split by the branch's splitMaker. Avro and
      // text use file splits; Hive uses HiveInputSplits; other formats use the premade ones.
      final InputSplit groupSplit = TargetCombineFileInputFormat.makeInputSplitGroup(conf, cfSplit,
                                                                                    splitMaker);
      if (LOG.isDebugEnabled()) {
        LOG.debug("GroupInputSplit: " + groupSplit);
      }
      resGroups.add(groupSplit);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("#GroupInputSplits: " + resGroups.size());
    }
    
    return resGroups;
  }

  /**
   * Makes the configured input format the inner InputFormat and replaces it
   * with this wrapper.
   * @param conf job configuration
   * @return false if no input format class is set
   */
  static public boolean setInputFormat(Configuration conf) {
    final String innerClassName =
        conf.get(OraLoaderConf.PROPERTY.INPUT_FORMAT_CLASS.toString());
    // Null and the empty string both count as unset. The configuration is then left unchanged.
    if (!MiscUtils.isNullOrEmpty(innerClassName)) {
      setInnerInputFormat(conf, innerClassName);
    } else {
      LOG.debug("Input format class not set");
      return false;
    }

    // Replace the requested InputFormat class with this wrapper.
    conf.set(OraLoaderConf.PROPERTY.INPUT_FORMAT_CLASS.toString(),
             GroupInputFormat.class.getName());
    return true;
  }

  /** Sets the class of the inner format. */
  public static void setInnerInputFormat(Configuration conf,
                                         String innerClassName) {
    conf.set(PROPERTY_INNER_INPUTFORMAT_CLASS, innerClassName);
  }

  /**
   * Instantiates an InputFormat using the inner InputFormat class
   * specified via {@link #setInnerInputFormat}.
   *
   * @return new InputFormat instance
   *         or null if can't instantiate
   */
  static <K, V> InputFormat<K, V> getInnerInputFormat(Configuration conf) {
    final Class<? extends InputFormat<K, V>> innerClass =
        getInnerInputFormatClass(conf);
    return (null==innerClass) ? null : ReflectionUtils.newInstance(innerClass,
                                                                   conf);
  }

  static <K, V> Class<? extends InputFormat<K, V>>
  getInnerInputFormatClass(Configuration conf) {
    final String innerClassName =
        conf.get(PROPERTY_INNER_INPUTFORMAT_CLASS);
    if (innerClassName == null) {
      LOG.debug("Inner input format class not set");
      return null;
    }
    // Returns null instead of throwing when the class cannot be loaded.
    final Class<?> innerClass = conf.getClassByNameOrNull(innerClassName);
    if (innerClass == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Class " + innerClassName + " not found");
      }
      return null;
    }
    // The cast is unchecked; a configured class that is not an InputFormat is not rejected here.
    return (Class<? extends InputFormat<K, V>>) innerClass;
  }

  /** Sets the required maximum number of input splits. */
  public static void setMaxSplits(Configuration conf, int maxSplits) {
    conf.setInt(GroupInputFormat.PROPERTY_MAX_SPLITS, maxSplits);
  }

  /** Gets the required maximum number of input splits. */
  public static int getMaxSplits(Configuration conf)
      throws IOException {
    // Default -1 makes an unset value fail the same way as zero or a negative count.
    final int maxSplits = conf.getInt(GroupInputFormat.PROPERTY_MAX_SPLITS, -1);
    if (maxSplits < 1) {
      throw new IOException(
          OraLoaderMessage.getString(OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY,
                                     GroupInputFormat.PROPERTY_MAX_SPLITS));
    }
    return maxSplits;
  }

  @Override
  public RecordReader<K, V>
  createRecordReader(InputSplit split,
                     TaskAttemptContext context) throws IOException,
                                                        InterruptedException {
      Class<? extends InputFormat<K, V>> ifclass =
              GroupInputFormat.getInnerInputFormatClass(context.getConfiguration());
      // ifclass is passed on as is and may be null when the inner class is unset or not found.
      return new GroupRecordReader<K, V>(ifclass);
  }

  // Helper methods that describe a premade split as a fake one-block file.
  private static Path getFakeStatusPath(Integer num) {
    // Fake path names carry a compressed-file extension.
    return new Path("fake_path_" + num + ".gz");
   }

  private static LocatedFileStatus getFakeStatus(Path path, InputSplit split) throws
      IOException, InterruptedException {
    // Two overloads because the mapreduce and mapred InputSplit types are unrelated.
    return getFakeStatus(path, split.getLength(), split.getLocations());
  }

  private static LocatedFileStatus
  getFakeStatus(Path path, org.apache.hadoop.mapred.InputSplit split) throws
      IOException, InterruptedException {
    return getFakeStatus(path, split.getLength(), split.getLocations());
  }

  private static LocatedFileStatus
  getFakeStatus(Path path, long length, String[] locations) throws IOException, InterruptedException {
    // create a LocatedFileStatus that has the length of the split and
    // the locations
    // could get a BlockLocation object for each location and set the offsets
    // but we only have one block
    final short fileReplication;
    // Replication mirrors the number of hosts, with a minimum of 1, so null or empty locations
    // give 1.
    if (locations == null)
      fileReplication = 1;
    else
      fileReplication = (short) Math.max(locations.length, 1);

    // Block size equals the length, so a fake file is one block covering [0, length) and is never
    // cut across blocks.
    FileStatus fileStatus = new FileStatus(length,
                                           false,
                                           fileReplication,
                                           length,
                                           0, path);

    BlockLocation bLoc = new BlockLocation(null, locations, 0L, length);
    return new LocatedFileStatus(fileStatus, new BlockLocation[]{bLoc});
  }

  // HiveToAvroInputFormat is handled as a special case: Hive2AvroGlue lists
  // the files of each partition and makes HiveInputSplits for them.
  static class Hive2AvroGlue extends HiveToAvroInputFormat
      implements TargetCombineFileInputFormat.SplitMaker<HiveInputSplit> {

    /**
     * Keyed by real file paths for formats read through FileSplits, and by fake paths for formats
     * whose premade splits are kept.
     */
    Map<Path, PartitionInfo> path2PartitionInfo = new HashMap<Path, PartitionInfo>();
    Map<Path, org.apache.hadoop.mapred.InputSplit> fakePath2PremadeSplit =
        new HashMap<Path, org.apache.hadoop.mapred.InputSplit>();

    // Filled by addSplits() while listStatus() runs.
    List<FileStatus> fileStatusList;

    // We do all the work & record work-results in the override of addSplits
    // This method is just to drive the override.
    List<FileStatus> listStatus(JobContext job) throws InterruptedException, IOException {
      // Created before getSplits because addSplits appends to it. It also fills the maps that
      // makeSplit reads, so listStatus must run first. The splits returned by getSplits are
      // discarded.
      fileStatusList = new ArrayList<FileStatus>();
      getSplits(job);
      return fileStatusList;
    }

    /**
     * This logic is what's stuffed into the HiveSplit for later retrieval by
     * our custom record reader.
     * @param path
     * @param start offset of the split
     * @param length of the split
     * @return HiveInputSplit to be stuffed into the virtual CombineFileSplit.
     * @throws IOException
     */
    @Override
    public HiveInputSplit makeSplit(final Path path, final long start, final long length) throws IOException {
      
      // Only paths returned by listStatus have an entry here.
      final PartitionInfo partitionInfo = path2PartitionInfo.get(path);

      // A regular mapred.FileSplit where possible, otherwise the premade split
      final org.apache.hadoop.mapred.InputSplit inner;
      if (partitionInfo.canUseRegularFileSplits) {
        // A plain FileSplit over exactly the byte range the combiner chose, with no host hints.
        inner = new FileSplit(path, start, length, (String[])
            null);
      } else {
        inner = fakePath2PremadeSplit.get(path);
        if (null == inner) { // paranoia
          throw new RuntimeException("internal error");
        }
      }

      return new HiveInputSplit(partitionInfo.fakeMapredJob,
                                partitionInfo.hiveMetaStorePartition,
                                partitionInfo.hiveMetaStoreTable,
                                partitionInfo.storageHandlerJobProperties,
                                inner);
    }

    /**
     * Overriding that is solely called to drive the listStatus() functionality.
     * @param conf Fake Job object with looks like a JobConf
     * @param result not used
     * @param mapredInputFormatClass class for that partition
     * @param inputPath input path of the partition
     * @param hiveMetastorePartition hive partition 
     * @param hiveMetastoreTable
     * @param jobHint
     * @param numSplits not used
     * @throws IOException
     */
    @Override
    protected void addSplits(JobConf conf, List<InputSplit> result,
      Class<? extends org.apache.hadoop.mapred.InputFormat<?, ?>> mapredInputFormatClass,
      String inputPath, Partition hiveMetastorePartition, Table hiveMetastoreTable, 
      Configuration jobHint, int numSplits) throws IOException, InterruptedException {

      // All knowledge needed to make actual splits is encoded as an element of path2PartitionInfo
      copyConf(jobHint, conf);
      // Limits listing to this partition's directory on the per-partition conf.
      FileInputFormat.setInputPaths(conf, new Path[]{new Path(inputPath)});
      
      final PartitionInfo partitionInfo = new PartitionInfo(conf, hiveMetastorePartition, hiveMetastoreTable, jobHint);

      if (LOG.isDebugEnabled()) {
        LOG.debug("mapredIFClass: " + mapredInputFormatClass.getName());
      }

      // different formats get different ways of getting the input splits
      // first check the list of supported formats
      if (mapredInputFormatClass == AvroContainerInputFormat.class ||
          mapredInputFormatClass == MapredParquetInputFormat.class ||
          RCFileInputFormat.class.equals(mapredInputFormatClass) ||
          isNonACIDOrcInputFormat(conf, mapredInputFormatClass, inputPath)) {

        // Files of these formats are listed as they are and later read through FileSplits over the
        // byte ranges the combiner picks.
        partitionInfo.setCanUseRegularFileSplits(true);

        for (FileStatus status : getMapredFileInputFormatListStatus(conf)) {
          path2PartitionInfo.put(status.getPath(), partitionInfo);
          fileStatusList.add(status);
        }
      } else if (SequenceFileInputFormat.class.equals(mapredInputFormatClass)) {
          // create fake sequence file input format
          partitionInfo.setCanUseRegularFileSplits(true);

          for (FileStatus status : new FakeSequenceFileInputFormat().listStatus(conf)) {
            path2PartitionInfo.put(status.getPath(), partitionInfo);
            fileStatusList.add(status);
          }
          
        } else if (mapredInputFormatClass == org.apache.hadoop.mapred.TextInputFormat.class) {
          // create fake text input format and fill it in like above
          partitionInfo.setCanUseRegularFileSplits(true);

          for (FileStatus status : new FakeTextInputFormat().listStatus(conf)) {
            path2PartitionInfo.put(status.getPath(), partitionInfo);
            fileStatusList.add(status);
          }
        } else {

          partitionInfo.setCanUseRegularFileSplits(false);

          final org.apache.hadoop.mapred.InputFormat mapredInputFormat =
            ReflectionUtils.newInstance(mapredInputFormatClass, conf);
          // use the mapred input format 
          for (org.apache.hadoop.mapred.InputSplit iSplit :
              mapredInputFormat.getSplits(conf, 1)) {

            // Numbered by the size of fileStatusList, which includes the statuses of earlier
            // partitions. The fake names therefore stay unique across all partitions in one
            // listStatus call.
            final Path fakePath = getFakeStatusPath(fileStatusList.size());
            
            path2PartitionInfo.put(fakePath, partitionInfo);
            fakePath2PremadeSplit.put(fakePath, iSplit);
            final FileStatus fileStatus = getFakeStatus(fakePath, iSplit);
            
            fileStatusList.add(fileStatus);        
          }
        }
    } 

    @Override
    protected void addSplits(JobConf job, List<InputSplit> result,
      Class<? extends InputFormat<?, ?>> mapredInputFormatClass, String pt,
      Partition partition, Table tbl, Configuration jobConf) {
      // This overload throws; only the variant taking numSplits records partitions.
      throw new RuntimeException("not supported");
    }

    private static boolean isNonACIDOrcInputFormat(JobConf conf,
            Class<? extends org.apache.hadoop.mapred.InputFormat<?, ?>> mapredInputFormatClass,
            String inputPath) throws IOException {
        return false;
    }

    /**
     * Per-partition data needed to make HiveInputSplits.
     */
    private static class PartitionInfo { 
      final JobConf fakeMapredJob;
      final org.apache.hadoop.hive.metastore.api.Partition hiveMetaStorePartition;
      final org.apache.hadoop.hive.metastore.api.Table hiveMetaStoreTable;
      final Configuration storageHandlerJobProperties;
      boolean canUseRegularFileSplits = false;

      PartitionInfo(JobConf fakeMapredJob_, 
                    org.apache.hadoop.hive.metastore.api.Partition hiveMetaStorePartition_,
                    org.apache.hadoop.hive.metastore.api.Table hiveMetaStoreTable_,
                    Configuration storageHandlerJobProperties_) {

        fakeMapredJob = fakeMapredJob_;
        hiveMetaStoreTable = hiveMetaStoreTable_;
        hiveMetaStorePartition = hiveMetaStorePartition_;
        storageHandlerJobProperties = storageHandlerJobProperties_;
      }

      void setCanUseRegularFileSplits(boolean x) {
        canUseRegularFileSplits = x;
      }
    }

    static FileStatus[] getMapredFileInputFormatListStatus(JobConf conf) throws IOException {
      return new FakeMapredFileInputFormat().listStatus(conf);
    }

    // The Fake* input formats only expose listStatus()
    private static class FakeMapredFileInputFormat extends FileInputFormat<Void,Void> {

      /**
       * Exposes the listing of the mapred FileInputFormat. getRecordReader exists only to satisfy
       * the abstract class and is never called here.
       */
      @Override
      public FileStatus[] listStatus(JobConf job) throws IOException {
        return super.listStatus(job);

      }
      public org.apache.hadoop.mapred.RecordReader<Void,Void> getRecordReader(org.apache.hadoop.mapred.InputSplit split,
                                                                             JobConf job, Reporter reporter) throws IOException {
        return null;
      }
    }

    private static class FakeSequenceFileInputFormat extends SequenceFileInputFormat<Void,Void> {
      /**
       * Uses SequenceFileInputFormat's own listing rules for the partition's files.
       */
      @Override
      protected FileStatus[] listStatus(JobConf job) throws IOException {
        return super.listStatus(job);
      }
    }

    private static class FakeTextInputFormat extends org.apache.hadoop.mapred.TextInputFormat {
      /**
       * Uses the mapred TextInputFormat's own listing rules for the partition's files.
       */
      @Override
      protected FileStatus[] listStatus(JobConf job) throws IOException {
        return super.listStatus(job);
      }
    }
  }
}
