package oracle.hadoop.loader;

import oracle.hadoop.balancer.BalancerConf;
import oracle.hadoop.loader.lib.input.GroupInputFormat;
import oracle.hadoop.loader.lib.output.JDBCOutputFormat;
import oracle.hadoop.loader.lib.output.JobOutput;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.utils.FSLogger;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.loader.utils.Product;
import oracle.hadoop.loader.utils.Report;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * The load job: reads the input records, turns them into the target table's column values and
 * hands them to the output format, then writes the job report.
 *
 * Usage: OraLoader -conf job.xml [-D name=value ...]
 */
public class OraLoader extends Configured implements Tool
{
  private static final Log LOG = LogFactory.getLog(OraLoader.class);

  /** The number of reducers; none by default. */
  private static final String NUM_REDUCERS = "mapreduce.job.reduces";
  /** Hadoop's hint for the number of map tasks, which bounds the number of input splits. */
  private static final String NUM_MAPS = "mapreduce.job.maps";

  public static void main(String[] args)
  {
    int status;
    try
    {
      status = ToolRunner.run(new Configuration(), new OraLoader(), args);
    }
    catch (Exception e)
    {
      LOG.fatal("The load failed", e);
      System.err.println("The load failed: " + e);
      status = 1;
    }
    System.exit(status);
  }

  @Override
  public int run(String[] args) throws Exception
  {
    System.out.print(Product.getBanner(""));
    Job job = Job.getInstance(getConf(), "OraLoader");
    Configuration conf = job.getConfiguration();
    if (BalancerConf.jobIsBalanced(conf))
      Product.checkBalancerVersion(conf);

    LoaderMetadata metadata = new LoaderMetadata(conf);
    // a load by partition stops here when the loader can't place rows in the table's partitions;
    // an unpartitioned table is loaded whole
    if (DBPartition.forLoad(conf, metadata.getDBMetadata()) == null)
      conf.setBoolean(OraLoaderConf.PROPERTY.LOAD_BY_PARTITION.toString(), false);
    if (!GroupInputFormat.setInputFormat(conf))
      throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                   OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY,
                                   OraLoaderConf.PROPERTY.INPUT_FORMAT_CLASS);
    if (conf.get(GroupInputFormat.PROPERTY_MAX_SPLITS) == null)
      GroupInputFormat.setMaxSplits(conf, conf.getInt(NUM_MAPS, 2));

    job.setJarByClass(OraLoader.class);
    job.setMapperClass(OraLoaderMapper.class);
    job.setMapOutputKeyClass(OraLoaderKey.class);
    job.setMapOutputValueClass(OraLoaderRecord.OraRecordWritable.class);
    job.setOutputKeyClass(OraLoaderKey.class);
    job.setOutputValueClass(OraLoaderRecord.OraRecordWritable.class);
    // Hadoop's own default is one reducer; the load's is none
    String[] reducersSource = conf.getPropertySources(NUM_REDUCERS);
    boolean reducersSet = reducersSource != null &&
      !reducersSource[reducersSource.length - 1].equals("mapred-default.xml");
    job.setNumReduceTasks(reducersSet ? conf.getInt(NUM_REDUCERS, 0) : 0);
    if (job.getNumReduceTasks() > 0)
      job.setReducerClass(OraLoaderReducer.class);
    if (OraLoaderConf.getOutputFormatClassName(conf) == null)
      job.setOutputFormatClass(JDBCOutputFormat.class);

    OutputFormat<?, ?> output = ReflectionUtils.newInstance(job.getOutputFormatClass(), conf);
    if (output instanceof JobOutput)
      ((JobOutput)output).checkJobInput(job, metadata);

    long startTime = System.currentTimeMillis();
    boolean success = job.waitForCompletion(true);
    long endTime = System.currentTimeMillis();
    if (output instanceof JobOutput)
      ((JobOutput)output).generateJobOutput(job, metadata);
    Report.writeFinalReport(job, metadata, startTime, endTime);
    FSLogger.cleanup(job);
    System.out.println("Job " + job.getJobID() + (success ? " succeeded" : " failed") +
                       "; its report and logs are in " + Utils.getOlhLogsDir(conf));
    return success ? 0 : 1;
  }
}
