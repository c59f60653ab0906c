package oracle.hadoop.loader.utils;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBException;

import oracle.hadoop.loader.CounterManager;
import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.OraLoaderReducer;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.lib.output.DBOutputFormat;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.utils.DocumentWriter;
import oracle.hadoop.utils.TextDocumentWriter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;

/** Static methods for writing the job report at the end of an OLH job. */
public class Report
{
  /**
   * Writes the final report at the completion of a Hadoop job.
   *
   * @param job job to be reported on
   * @param metaData metadata for connecting to Oracle Databases
   * @param startTimeMillis job start time in milliseconds in Unix time
   * @param endTimeMillis job end time in milliseconds in Unix time
   */
  public static void writeFinalReport(
    final Job job, LoaderMetadata metaData, long startTimeMillis,
    long endTimeMillis) throws IOException, ClassNotFoundException,
                               InterruptedException, JAXBException,
                               OraLoaderException
  {
    // The report goes into the logs directory derived from the job's output path.
    final Configuration conf = job.getConfiguration();
    final String origOutputPath = null;
    Path logsDir = Utils.getOlhLogsDir(conf,
        FileOutputFormat.getOutputPath(job));
    // Overwrite is false, so this fails if a report file of the same name already exists there.
    FSDataOutputStream out =
      logsDir.getFileSystem(conf).create(new Path(logsDir,
          Utils.generateFileName(origOutputPath, "report",
                                 origOutputPath, "txt")), false);

    // Try-with-resources closes the writer even when writing a section throws.
    try (DocumentWriter doc = new TextDocumentWriter(new PrintStream(out));) {
      writeFinalReport(
        doc, job, metaData, startTimeMillis, endTimeMillis);
    }
  }

  private static void writeFinalReport(
    final DocumentWriter doc, Job job, LoaderMetadata metaData,
    long startTimeMillis, long endTimeMillis)
    throws IOException, ClassNotFoundException, InterruptedException,
           JAXBException, OraLoaderException
  {
    final Configuration conf = job.getConfiguration();
    // Sections come in a fixed order: banner, summary, job information, map and insert errors,
    // reducer section, database output section, and configuration properties last.
    doc.writeVerbatim(Product.getBanner(""));
    doc.startSection("Summary Report", 1, DocumentWriter.ALIGNMENT.CENTER);

    Table table = metaData.getDBMetadata().getTable();
    // An instance of the configured output format is needed for its name in the summary and for
    // the DBOutputFormat check below.
    OutputFormat<?,?> output = ReflectionUtils.newInstance(
      job.getOutputFormatClass(), conf);
    doc.writeParagraph(
      new StringBuffer("Target table: \"").append(table.getOwner()).
      append("\".\"").append(table.getName()).
      append("\"\n").
      append("Output format: ").
      append(output.getClass().getSimpleName()));

    writeJobInfo(doc, job, startTimeMillis, endTimeMillis);

    // Write the map phase errors.
    Counters counters = job.getCounters();
    // When the job has no counters, both error sections are left out.
    if(counters != null) {
      // Headings are passed as Runnables so a section is started only when its table has a counter
      // to show. A phase with no errors gets no heading.
      Runnable mapSectionBuilder = new Runnable() {
        @Override
        public void run() {
          doc.startSection("Map Phase Errors", 2);
        }
      };
      Runnable insertSectionBuilder = new Runnable() {
        @Override
        public void run() {
          doc.startSection("Insert Phase Errors", 2);
        }
      };
      String groupTitle;
      CounterManager.GROUP errorGroup;

      // Map phase counters
      errorGroup = CounterManager.GROUP.INPUT_ERROR;
      // The group display name with a colon is written as the paragraph above the table.
      groupTitle = errorGroup.getDisplayName() + ':';
      // Zero counters are excluded, so only errors that occurred are listed.
      writeOrderedCounterGroupItemsAs2ColTable
      (doc, mapSectionBuilder, counters.getGroup(errorGroup.getDisplayName()),
       groupTitle, "Error Description", "Count", false, true,
       CounterManager.COUNTER.PARSE_ERROR,
       CounterManager.COUNTER.PART_KEY_NOT_FOUND,
       CounterManager.COUNTER.PART_MAX_PARTITION_EXCEEDED,
       CounterManager.COUNTER.PART_ERROR,
       CounterManager.COUNTER.SKIPPED_RECORDS);

      // Insert phase counters
      errorGroup = CounterManager.GROUP.OUTPUT_ERROR;
      groupTitle = errorGroup.getDisplayName() + ':';
      writeOrderedCounterGroupItemsAs2ColTable
      (doc, insertSectionBuilder, counters.getGroup(errorGroup.getDisplayName()),
       groupTitle, "Error Description", "Count", false, true,
       CounterManager.COUNTER.REJECTED_RECORDS,
       CounterManager.COUNTER.REJECTED_RECORDS_ESTIMATE);
    }
    // Write the reducer report section.
    if(job.getNumReduceTasks() > 0) {
      // Only jobs with reduce tasks get a reducer section.
      OraLoaderReducer.writeReportSection(doc, job, metaData.getDBMetadata());
    }

    // Write the jdbc/insert phase reject report, if appropriate
    if(output instanceof DBOutputFormat) {
      ((DBOutputFormat)output).writeReportSection(doc, job);
    }

    //Write OLH Config at the end.
    writeOLHProperties(doc, conf, true);
  }

  /**
   * Writes job information for the final report.
   * @param doc document to write to
   * @param job job to be reported on
   * @param startTime job start time in milliseconds
   * @param endTime job end time in milliseconds
   */
  private static void writeJobInfo(DocumentWriter doc, Job job,
                                   long startTime, long endTime)
  {
    doc.startSection("Job Information", 2);

    // For example, 3,725,042 ms is 3725 s and 42 ms, which is 62 min 5 s, which is 1 h 2 min,
    // printed as "01:02:05.042". Hours do not wrap at 24.
    long elapsedTime = endTime - startTime;

    long elapsedSeconds = elapsedTime/1000;
    long milliseconds = elapsedTime%1000;
    long elapsedMinutes = elapsedSeconds/60;
    long seconds = elapsedSeconds%60;
    long hours = elapsedMinutes/60;
    long minutes = elapsedMinutes%60;
    
    DateFormat dateTimeFormat =
      DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    // The "00" pattern pads each field to at least two digits.
    NumberFormat numberFormat =
      new DecimalFormat("00");
    
    doc.startList();
    doc.addListItem(
      new StringBuffer("Job Name         ").
      append(job.getJobName()));
    doc.addListItem(
      new StringBuffer("Job Id           ").
      append(job.getJobID()));
    doc.addListItem(
      new StringBuffer("Run began on     ").
      append(dateTimeFormat.format(new Date(startTime))));
    doc.addListItem(
      new StringBuffer("Run ended on     ").
      append(dateTimeFormat.format(new Date(endTime))));
    doc.addListItem(
        new StringBuffer("Elapsed time was ").
          append(numberFormat.format(hours)).append(':').
          append(numberFormat.format(minutes)).append(':').
          append(numberFormat.format(seconds)).append('.').
          append(new DecimalFormat("000").format(milliseconds)));
    doc.endList();
  }
  

  //  ----------- COUNTER GROUP UTILITIES

  /**
   * Writes specific counters for a counter group as two column rows in a table.
   * Writes only those counters specified in orderedCounterList.
   *
   * @param doc document to write to.
   * @param sectionBuilder Runnable that will add title and section heading (if any)
   * @param cg counter group to write
   * @param groupTitle title for the counter group
   * @param header1 title for column 1 of the table.
   * @param header2 title for column 2 of the table.
   * @param showZeroValues true means include counters with zero values.
   * @param showTableIfAllZeros true means display zero values in the table.
   * @param orderedCounterList the counters to be written, in order; a null
   * entry puts a horizontal line before the next written counter
   * @return true if table was actually written, false if not.
   */
  private static boolean writeOrderedCounterGroupItemsAs2ColTable
  (
    DocumentWriter doc, Runnable sectionBuilder, CounterGroup cg, CharSequence groupTitle, CharSequence header1, CharSequence header2,
    boolean showZeroValues, boolean showTableIfAllZeros, CounterManager.COUNTER ... orderedCounterList
  )
  {
    int nCounters = orderedCounterList.length;
    List<Counter> counterList = new ArrayList<Counter>(nCounters);
    Counter c;
    boolean haveFlaggedSkippedRecord = false;
    long value;

    for(CounterManager.COUNTER counterName : orderedCounterList) {
      // A null entry puts a horizontal line before the next counter. The flag is cleared after
      // that next counter even if it was not written, so the line is lost when that counter is
      // absent or filtered out.
      if(counterName == null) {
        // A null entry flags a break before the next counter.
        haveFlaggedSkippedRecord = true;
        continue;
      }
      // Counters that are not in the group are skipped without notice.
      if( (c = cg.findCounter(counterName.getDisplayName())) != null) {
        if( (value = c.getValue()) != 0L ||
            showZeroValues)
        {
          if(haveFlaggedSkippedRecord) {
            counterList.add(null);
          }
          counterList.add(c);
        }
      }
      haveFlaggedSkippedRecord = false;
    }

    // When no counter qualifies, nothing is written, not even the section heading.
    if(counterList.isEmpty()) return false;
    writeCounterListAs2ColTable(doc, sectionBuilder, groupTitle, header1, header2, showTableIfAllZeros, counterList);
    return true;
  }

  /**
   * Writes items from a List of Counters as two column rows in a table.
   * Writes the list as is, so put the order you need in the List that is passed.
   * A null entry is written as a horizontal line.
   *
   * @param doc document to write to.
   * @param sectionBuilder Runnable that will add title and section heading (if any)
   * @param cgTitle title for the counter group
   * @param header1 title for column 1 of the table.
   * @param header2 title for column 2 of the table.
   * @param showTableIfAllZeros true means display zero values.
   * @param counterList the list of counters to write
   */
  private static void writeCounterListAs2ColTable
  (
    DocumentWriter doc, Runnable sectionBuilder, CharSequence cgTitle, CharSequence header1, CharSequence header2,
    boolean showTableIfAllZeros, List<Counter> counterList
  )
  {
    // The heading Runnable runs first, then the group title as a paragraph, then the table.
    if(sectionBuilder != null) sectionBuilder.run();
    doc.writeParagraph(cgTitle);
    Counter c;
    long value;

    doc.startTable
    (
      new DocumentWriter.ColumnInfo[] {
        new DocumentWriter.ColumnInfo(header1, 1.0f, DocumentWriter.ALIGNMENT.LEFT),
        new DocumentWriter.ColumnInfo(header2, 1.0f, DocumentWriter.ALIGNMENT.RIGHT)
      }
    );
    for(Iterator<Counter> i = counterList.iterator(); i.hasNext();)
    {
      if((c = i.next()) == null) doc.addTableHLine();
      else
      {
        doc.addTableItem(c.getDisplayName());
        value = c.getValue();
        StringBuilder sb = new StringBuilder();
        // A zero count leaves its cell blank unless showTableIfAllZeros is set.
        if(value != 0L || showTableIfAllZeros) sb.append(value);
        doc.addTableItem(sb.toString());
      }
    }
    doc.endTable();
  }

  private static void writeOLHProperties
    (DocumentWriter doc, Configuration conf, boolean readJobConfOnly)
  {
    // The TreeMap lists the properties sorted by name.
    Map<String, String> olhConfProperties = new TreeMap<>();
    OraLoaderConf.getOLHProperties
      (conf, olhConfProperties, readJobConfOnly, true);
    // With no properties, the whole section, heading included, is left out.
    if (olhConfProperties.isEmpty())
      return;
    doc.startSection("Oracle Loader for Hadoop Configuration Properties", 2);
    doc.startList();
    for(Iterator<Map.Entry<String,String>> entries =
          olhConfProperties.entrySet().iterator();
        entries.hasNext();)
    {
      Map.Entry<String,String> entry = entries.next();
      doc.addListItem(entry.getKey(), entry.getValue());
    }
    doc.endList();
  }
}
