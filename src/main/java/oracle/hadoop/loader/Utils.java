package oracle.hadoop.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.utils.MiscUtils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Job utilities: the logs directory and the names of the files in it, database connections and
 * the task metrics stored as XML.
 */
public class Utils
{
  /** The name of the logs directory, under the job's output directory. */
  public static final String OLH_LOGS_DIR = "_olh";

  private static final String FILE_NAME_PREFIX = "oraloader";

  /**
   * @param conf the job configuration, which names the output directory
   * @return the logs directory of the job
   * @throws IOException if the output directory is not set
   */
  public static Path getOlhLogsDir(Configuration conf) throws IOException
  {
    String outputDir = conf.get(FileOutputFormat.OUTDIR);
    if (MiscUtils.isNullOrEmpty(outputDir))
    {
      throw new IOException(
        OraLoaderMessage.getString(OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY,
                                   FileOutputFormat.OUTDIR));
    }
    return getOlhLogsDir(conf, new Path(outputDir));
  }

  /**
   * @param conf the job configuration
   * @param outputPath the output directory of the job
   * @return the logs directory under the output directory, fully qualified
   */
  public static Path getOlhLogsDir(Configuration conf, Path outputPath) throws IOException
  {
    return outputPath.getFileSystem(conf).makeQualified(new Path(outputPath, OLH_LOGS_DIR));
  }

  /**
   * Generates the name of a file of a task.
   * @param task the task number
   * @param mOrR "m" for a map task, "r" for a reduce task
   * @param attempt the attempt number, or null for a name that every attempt shares
   * @param suffix the file extension
   */
  public static String generateFileName(int task, String mOrR, String attempt, String suffix)
  {
    return generateFileName(getTaskName(task, mOrR), null, attempt, suffix);
  }

  /**
   * Generates a file name from its parts: oraloader[-task][-name][_attempt].ext, leaving out
   * the parts that are null.
   */
  public static String generateFileName(String task, String name, String attempt, String ext)
  {
    StringBuilder sb = new StringBuilder(FILE_NAME_PREFIX);
    if (task != null)
      sb.append('-').append(task);
    if (name != null)
      sb.append('-').append(name);
    if (attempt != null)
      sb.append('_').append(attempt);
    return sb.append('.').append(ext).toString();
  }

  /**
   * Generates the name of a file of the context's task.
   * @param context the task attempt
   * @param name what the file holds
   * @param attempt the attempt number, or null for a name that every attempt shares
   * @param ext the file extension
   */
  public static String generateFileName(TaskAttemptContext context, String name,
                                        String attempt, String ext)
  {
    TaskAttemptID taId = context.getTaskAttemptID();
    return generateFileName(getTaskName(taId.getTaskID().getId(), taId.isMap() ? "m" : "r"),
                            name, attempt, ext);
  }

  private static String getTaskName(int task, String mOrR)
  {
    return MiscUtils.lpad(Integer.toString(task), 5, '0') + '-' + mOrR;
  }

  /**
   * Moves a file into the logs directory, replacing a file of the same name
   * that an earlier attempt left there.
   * @param conf the job configuration
   * @param src the file to move
   * @param finalName its name in the logs directory
   */
  public static void moveToLogsDir(Configuration conf, Path src, String finalName)
    throws IOException
  {
    Path dst = new Path(getOlhLogsDir(conf), finalName);
    FileSystem fs = dst.getFileSystem(conf);
    fs.delete(dst, false);
    if (!fs.rename(src, dst))
      throw new IOException("Could not move " + src + " to " + dst);
  }

  /**
   * Opens a connection to the database named by the connection settings.
   * @param context the job
   * @return a new connection
   */
  public static Connection getConnection(JobContext context) throws SQLException
  {
    Configuration conf = context.getConfiguration();
    String url = conf.get(OraLoaderConf.PROPERTY.CONNECTION_URL.toString());
    if (MiscUtils.isNullOrEmpty(url))
    {
      throw new SQLException(
        OraLoaderMessage.getString(OraLoaderMessage.MSG.OLH_CONFIG_INVALID_PROPERTY,
                                   OraLoaderConf.PROPERTY.CONNECTION_URL));
    }
    return DriverManager.getConnection(
      url, conf.get(OraLoaderConf.PROPERTY.CONNECTION_USER.toString()),
      conf.get(OraLoaderConf.PROPERTY.CONNECTION_PASSWORD.toString()));
  }

  /**
   * Stores the metrics of a task as XML in the logs directory, one file per task and format.
   * @param context the task
   * @param format the output format that collected the metrics
   * @param metrics a JAXB root element
   */
  public static void storeMetricsToXML(TaskInputOutputContext<?, ?, ?, ?> context,
                                       String format, Object metrics)
    throws IOException, JAXBException
  {
    Configuration conf = context.getConfiguration();
    Path file = new Path(getOlhLogsDir(conf, FileOutputFormat.getOutputPath(context)),
                         generateFileName(context, format, null, "xml"));
    try (OutputStream out = file.getFileSystem(conf).create(file, true))
    {
      JAXBContext.newInstance(metrics.getClass()).createMarshaller().marshal(metrics, out);
    }
  }

  /**
   * Loads the metrics that the tasks of a job stored with storeMetricsToXML.
   * @param job the job
   * @param format the output format that collected the metrics
   * @param cls the JAXB class of the metrics
   * @return the metrics of each task, in the order of the task numbers
   */
  public static <T> List<T> loadMetricsFromXML(Job job, String format, Class<T> cls)
    throws IOException, JAXBException
  {
    Configuration conf = job.getConfiguration();
    Path logsDir = getOlhLogsDir(conf, FileOutputFormat.getOutputPath(job));
    FileSystem fs = logsDir.getFileSystem(conf);
    List<T> result = new ArrayList<T>();
    if (!fs.exists(logsDir))
      return result;
    final String ending = "-" + format + ".xml";
    FileStatus[] files = fs.listStatus(logsDir, p -> p.getName().endsWith(ending));
    Arrays.sort(files);
    Unmarshaller unmarshaller = JAXBContext.newInstance(cls).createUnmarshaller();
    for (FileStatus file : files)
    {
      try (InputStream in = fs.open(file.getPath()))
      {
        result.add(unmarshaller.unmarshal(new StreamSource(in), cls).getValue());
      }
    }
    return result;
  }
}
