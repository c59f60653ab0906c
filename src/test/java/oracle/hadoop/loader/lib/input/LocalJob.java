package oracle.hadoop.loader.lib.input;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.hadoop.loader.utils.OraLoaderConf;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Runs a local MapReduce job over GroupInputFormat that writes each input value as a line.
 */
class LocalJob
{
  /** Writes the text of each value. */
  public static class ValueMapper extends Mapper<Object, Object, NullWritable, Text>
  {
    @Override
    protected void map(Object key, Object value, Context context)
      throws IOException, InterruptedException
    {
      context.write(NullWritable.get(), new Text(value.toString()));
    }
  }

  /** The number of splits of the last run. */
  static int splits;

  /**
   * Runs the job with GroupInputFormat around the inner format.
   * @return the lines written, sorted
   */
  static List<String> run(Configuration conf, Class<?> innerFormat, int maxSplits, File out)
    throws Exception
  {
    conf.set(OraLoaderConf.PROPERTY.INPUT_FORMAT_CLASS.toString(), innerFormat.getName());
    GroupInputFormat.setInputFormat(conf);
    GroupInputFormat.setMaxSplits(conf, maxSplits);
    Job job = Job.getInstance(conf);
    job.setMapperClass(ValueMapper.class);
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(NullWritable.class);
    job.setOutputValueClass(Text.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    FileOutputFormat.setOutputPath(job, new Path(out.getAbsolutePath()));
    splits = new GroupInputFormat<Object, Object>().getSplits(job).size();
    if (!job.waitForCompletion(false))
      throw new IOException("job failed");

    List<String> lines = new ArrayList<String>();
    for (File part : out.listFiles((d, name) -> name.startsWith("part-")))
      lines.addAll(Files.readAllLines(part.toPath()));
    Collections.sort(lines);
    return lines;
  }
}
