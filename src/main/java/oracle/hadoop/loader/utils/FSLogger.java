package oracle.hadoop.loader.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.lib.output.DelimitedTextOutputFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;

/** Utility class for logging information to a file within HDFS. */
public class FSLogger
{

  private static final Log LOG =
    LogFactory.getLog(FSLogger.class);
  /**
   * One logger per suffix is shared by all callers in the JVM, and access is guarded by the class
   * lock in getInstance.
   */
  private static final Map<String, FSLogger> s_instanceMap =
    new HashMap<String, FSLogger>();

  /**
   * Factory method for instances of FSLogger.
   * If an instance that can be shared already exists for the TaskAttemptContext
   * and log, that instance is returned. Otherwise a new one is created.
   * Instances that can be shared have the same task attempt ID.
   * Note: if the caller fails to close the logger instance, the log stays
   * in the temporary directory. So always close instances.
   */
  public static synchronized FSLogger getInstance(TaskAttemptContext taContext,
      String suffix, long flushInterval) throws IOException
  {
    // The lookup is by suffix alone, and reuse is then decided by task attempt.
    FSLogger logger = s_instanceMap.get(suffix);
    if (logger != null)
    {
      // A logger is reused only for the same task attempt. A retry gets a new logger because its
      // attempt number, and so its temp file name, differs.
      if (logger.compatible(taContext))
      {
        return logger;
      }
      // if there was a logger from a previous task attempt for this suffix,
      // close that logger before replacing it.
      if(LOG.isDebugEnabled())
      {
        LOG.debug("Closing previous logger instance for '" + suffix +
                  "' before replacing with new instance");
      }
      logger.close();
      s_instanceMap.remove(logger);
    }
    FSLogger result = new FSLogger(taContext, suffix, flushInterval);
    s_instanceMap.put(suffix, result);
    return result;
  }

  private FSDataOutputStream logStream = null;
  private boolean logStreamClosed = false;
  private final TaskAttemptContext taContext;
  private final String instanceKey;
  private final long flushInterval;
  private long unflushedRecords = 0;

  private FSLogger(TaskAttemptContext taContext, String instanceKey,
                   long flushInterval)
  {
    super();
    this.taContext = taContext;
    this.instanceKey = instanceKey;
    this.flushInterval = flushInterval;
  }

  private synchronized boolean compatible(TaskAttemptContext taContext)
  {
    if(LOG.isDebugEnabled())
    {
      LOG.debug("compatible: " + this.taContext.getTaskAttemptID() + " vs " +
          taContext.getTaskAttemptID());
    }
    return taContext.getTaskAttemptID().equals(
        this.taContext.getTaskAttemptID());
  }

  private synchronized void write(String text) throws IOException
  {
    logStream.write(text.getBytes(DelimitedTextOutputFormat.UTF8_CHARSET));
  }

  /** Writes an arbitrary message to the diagnostics log file. */
  public synchronized void writeToLog(Class<?> theClass, String... text)
    throws IOException
  {
    // Writes after close are ignored with a warning instead of reopening the file.
    if(!assertLogStreamOpen()) return;
    // The file is created on the first write. A logger that never writes leaves no file, and close
    // then has nothing to move.
    if(logStream == null) // open on demand
    {
      logStream = openStream();
    }
    write("Class: ");
    write(theClass.getName());
    write("\n");
    for(String s : text)
    {
      write(s);
    }
    // This counts calls, not lines. With flushInterval 100, the 100th call hflushes and resets the
    // count. An interval of zero or less flushes on every call.
    unflushedRecords++;
    if(unflushedRecords >= flushInterval) {
      flush();
    }
  }

  private synchronized void flush() throws IOException {
    if(LOG.isDebugEnabled()) {
      LOG.debug("flush()");
    }
    if(logStream != null) {
      logStream.hflush();
      unflushedRecords = 0;
    }
  }

  /** Closes the diagnostics stream.
   * Should be closed in both successful and unsuccessful terminations whenever
   * possible to avoid accumulation of useless files.
   */
  public synchronized void close() throws IOException
  {
    // The closed flag is set before the null check below. So a second close returns here, even for
    // a logger that never wrote.
    if(!assertLogStreamOpen()) return;
    if(LOG.isDebugEnabled())
    {
      LOG.debug("close()");
    }
    // Prevent use after close when caller keeps a reference to the instance.
    logStreamClosed = true;
    if(logStream == null) return;
    logStream.close();
    this.logStream = null;

    // Move file out of tmp with final name

    Configuration conf = taContext.getConfiguration();
    String finalLogName = getFinalLogName(taContext, instanceKey);
    String initialLogName = getInitialLogName(taContext, instanceKey);
    // The rename drops the attempt number, so every attempt of a task ends up with the same final
    // name.
    Utils.moveToLogsDir(
      conf, new Path(getTmpLogDir(taContext.getConfiguration()), initialLogName),
      finalLogName);

    // Reset replication to the file system default.
    Path logFilePath = new Path(Utils.getOlhLogsDir(conf), finalLogName);
    FileSystem fs = logFilePath.getFileSystem(conf);
    // The temp file was created with replication 1, and it is raised to the default now that the
    // log is kept.
    fs.setReplication(logFilePath, fs.getDefaultReplication());
  }

  private FSDataOutputStream openStream() throws IOException
  {
    Configuration conf = taContext.getConfiguration();
    Path tmpLogDir = getTmpLogDir(conf);
    String initialLogName = getInitialLogName(taContext, instanceKey);
    Path tmpLogFilePath = new Path(tmpLogDir, initialLogName);
    FileSystem fs = tmpLogFilePath.getFileSystem(conf);

    // Overwrite is false, so creation fails if a file of this name already exists in the temp
    // directory.
    FSDataOutputStream out = fs.create(
        tmpLogFilePath, false,
        conf.getInt("io.file.buffer.size", 4096),
        (short)1,    // initial replication
        fs.getDefaultBlockSize());

    return out;
  }

  private boolean assertLogStreamOpen()
  {
    if(logStreamClosed)
    {
      LOG.warn("Internal error: log stream already closed");
    }
    return !logStreamClosed;
  }

  /** Gets the path of the logs temp directory. */
  public static Path getTmpLogDir(Configuration conf) throws IOException
  {
    return new Path(Utils.getOlhLogsDir(conf), "tmp");
  }

  /** Generates the initial (temp dir) name for a log file name. */
  public static String getInitialLogName
    (TaskAttemptContext taContext, String suffix) throws IOException
  {
    TaskAttemptID taId = taContext.getTaskAttemptID();
    // The attempt number keeps separate attempts of one task from writing the same temp file.
    return Utils.generateFileName(
        taId.getTaskID().getId(),    // task number
        taId.isMap()? "m" : "r",     // map or reduce
        taId.getId()+"",   // attempt number
        suffix);                     // output file extension
  }

  /** Generates the final (top of logs dir) name for a log file name. */
  public static String getFinalLogName
    (TaskAttemptContext taContext, String suffix) throws IOException
  {
    TaskAttemptID taId = taContext.getTaskAttemptID();
    return Utils.generateFileName(
        taId.getTaskID().getId(),    // task number
        taId.isMap()? "m" : "r",     // map or reduce
        null, // no task attempt number in the final name
        suffix);                     // output file extension
  }

  /**
   * Cleans up the Diagnostic Stream files. Call at the end of a job after
   * all tasks have succeeded or been killed.
   * @param job Job instance for retrieving settings (assumed finished)
   * @throws IOException if the job is not complete yet, or there is an issue
   * with the file system.
   */
  public synchronized static void cleanup(Job job) throws IOException
  {
    // Deciding what to keep depends on job.isSuccessful, which needs a finished job.
    if(!job.isComplete()) throw
      new IOException("Internal Error: Job not yet over");

    Configuration conf = job.getConfiguration();
    Path tmpLogDir = getTmpLogDir(conf);
    FileSystem fs = tmpLogDir.getFileSystem(conf);

    // Clean up tmp directory unless the job failed and killed tasks left
    // files in it. A null listStatus result is treated as an empty tmpLogDir.

    if(!fs.exists(tmpLogDir)) return;
    FileStatus[] stats = fs.listStatus(tmpLogDir);

    int numberOfFilesInTmpLogDir = (stats == null)? 0 : stats.length;
    boolean jobWasSuccessful = job.isSuccessful();
    // After a success the whole temp directory is deleted. After a failure it is kept only if
    // attempts left files in it, and those files are logged, not removed.
    if(jobWasSuccessful || numberOfFilesInTmpLogDir == 0)
    {
      fs.delete(tmpLogDir, true);
    }
    else
    {
      LOG.info(numberOfFilesInTmpLogDir + " log file(s) left in " +
               tmpLogDir + " by killed tasks");
    }
  }

}
