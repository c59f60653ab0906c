package oracle.hadoop.loader.lib.output;

import java.io.IOException;

import oracle.hadoop.loader.LoaderMetadata;

import org.apache.hadoop.mapreduce.Job;

/**
 * An output format that takes part in the load job before it runs and after it ends.
 */
public interface JobOutput
{
  /**
   * Checks the job's input and sets the job up for the output, before the job runs.
   */
  void checkJobInput(Job job, LoaderMetadata metadata) throws IOException;

  /**
   * Writes the output that belongs to the whole job, after it ran.
   */
  void generateJobOutput(Job job, LoaderMetadata metadata) throws IOException;
}
