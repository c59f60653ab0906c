package oracle.hadoop.loader.lib.output;

import java.io.IOException;

import oracle.hadoop.loader.OraLoaderException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

/**
 * Commits or rolls back a task's rows in the database when the task commits or aborts, and
 * handles the job's output directory as FileOutputCommitter does.
 */
public class DBOutputCommitter extends FileOutputCommitter
{
  private final DBOutputFormat m_outputFormat;

  public DBOutputCommitter(DBOutputFormat outputFormat, Path outputPath,
                           TaskAttemptContext context)
    throws IOException
  {
    super(outputPath, context);
    m_outputFormat = outputFormat;
  }

  @Override
  public boolean needsTaskCommit(TaskAttemptContext context)
  {
    return true;
  }

  @Override
  public void commitTask(TaskAttemptContext context) throws IOException
  {
    try
    {
      m_outputFormat.commitTask(context);
    }
    catch (OraLoaderException e)
    {
      throw new IOException(e);
    }
    super.commitTask(context);
  }

  @Override
  public void abortTask(TaskAttemptContext context) throws IOException
  {
    m_outputFormat.abortTask(context);
    super.abortTask(context);
  }
}
