package oracle.hadoop.loader;

import java.io.IOException;

import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.utils.DocumentWriter;

import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskCounter;

/**
 * The reducer of the load job: it hands the records, which reach it sorted by partition, to the
 * output format as they are.
 */
public class OraLoaderReducer
  extends Reducer<OraLoaderKey, OraLoaderRecord.OraRecordWritable,
                  OraLoaderKey, OraLoaderRecord.OraRecordWritable>
{
  @Override
  protected void reduce(OraLoaderKey key, Iterable<OraLoaderRecord.OraRecordWritable> values,
                        Context context)
    throws IOException, InterruptedException
  {
    for (OraLoaderRecord.OraRecordWritable value : values)
      context.write(key, value);
  }

  /**
   * Writes the reduce phase's section of the job report.
   * @param dw the report
   * @param job the finished job
   * @param dbmd the target table's metadata
   */
  public static void writeReportSection(DocumentWriter dw, Job job, DBMetadata dbmd)
    throws IOException
  {
    Counters counters = job.getCounters();
    Table table = dbmd.getTable();
    dw.startSection("Reduce Phase", 2);
    dw.startList();
    dw.addListItem("Reduce tasks", Integer.toString(job.getNumReduceTasks()));
    dw.addListItem("Table partitioning",
                   table.isPartitioned() ? String.valueOf(table.getPartitionType()) : "none");
    if (counters != null)
    {
      dw.addListItem("Partition keys", Long.toString(
        counters.findCounter(TaskCounter.REDUCE_INPUT_GROUPS).getValue()));
      dw.addListItem("Records in", Long.toString(
        counters.findCounter(TaskCounter.REDUCE_INPUT_RECORDS).getValue()));
      dw.addListItem("Records out", Long.toString(
        counters.findCounter(TaskCounter.REDUCE_OUTPUT_RECORDS).getValue()));
    }
    dw.endList();
  }
}
