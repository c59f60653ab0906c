package oracle.hadoop.loader.lib.output;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.hadoop.loader.CounterManager;
import oracle.hadoop.loader.DBKey;
import oracle.hadoop.loader.DBPartition;
import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.OraLoaderKey;
import oracle.hadoop.loader.OraLoaderRecord;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.loader.utils.Product;
import oracle.hadoop.utils.DocumentWriter;
import oracle.hadoop.utils.MiscUtils;
import oracle.hadoop.utils.TextDocumentWriter;
import oracle.jdbc.OracleConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * The base class for OCI and JDBC output formats.
 */
public abstract class DBOutputFormat
  extends FileOutputFormat<OraLoaderKey, OraLoaderRecord.OraRecordWritable>
  implements JobOutput
{
   
  private static final Log LOG = LogFactory.getLog(DBOutputFormat.class);


   /** Default batch size for JDBC and OCI */
  public static final int DEF_BATCH_SIZE = 100;

  protected static final String JDBC = "jdbc";
  protected static final String OCI = "oci";
  private DBOutputCommitter m_committer = null;
  protected DBRecordWriter m_recordWriter = null;

  protected abstract String getFormat();

  /**
   * Check job input and configure job for
   * fault tolerance.
   * @param job The job for which it is applied.
   * @param metadata LoaderMetadata the loader metadata.
   */
  @Override
  public void checkJobInput(Job job, LoaderMetadata metadata)
    throws IOException
  {
    Configuration conf = job.getConfiguration();
    final String outputFormatClassname =
      OraLoaderConf.getOutputFormatClassName(conf);
    // Rows reach the database from the reducers when there are any, otherwise from the mappers, so
    // speculation is turned off only for that phase. A speculative duplicate attempt would insert
    // the same rows a second time.
    if (job.getNumReduceTasks() == 0)
    {
      LOG.info("Setting map tasks speculative execution to false for : "
                + outputFormatClassname);
      OraLoaderConf.setMapSpeculativeExecution(conf, false);
    } 
    else
    {
      LOG.info("Setting reduce tasks speculative execution to false for : "
                + outputFormatClassname);
      OraLoaderConf.setReduceSpeculativeExecution(conf, false);
    }
  }

   /**
   * Generate the job-level output in output
   * DB and/or files
   * @param job The job for which it is applied.
   * @param metadata LoaderMetadata the loader metadata.
   */
  @Override
  public void generateJobOutput(Job job, LoaderMetadata metadata)
    throws IOException
  {
    // JDBC and OCI output format don't support job-level output
  }  

  @Override
  public OutputCommitter getOutputCommitter(TaskAttemptContext context)
    throws IOException
  {
    // Created once and cached. Later calls return the same committer, built with the first call's
    // output path and context.
    if (m_committer == null)
      m_committer = new DBOutputCommitter(this,
					  getOutputPath(context), context);

    return m_committer;
  }

  @Override
  public void checkOutputSpecs(JobContext context)
    throws IOException
  {
    super.checkOutputSpecs(context);
    if(LOG.isDebugEnabled())
    {
      LOG.debug("enter checkOutputSpecs()");      
    }
    org.apache.hadoop.conf.Configuration conf = context.getConfiguration();

    String dstSchemaName = OraLoaderConf.getLoaderMapSchema(conf); 
    String dstTableName = OraLoaderConf.getLoaderMapTable(conf);
    
    Connection con = null;
    try
    {
      con = Utils.getConnection(context);
      // An empty schema setting means the connection's own user name is used as the owner.
      if (dstSchemaName.isEmpty() ) {
         OracleConnection oraCon = (OracleConnection) con;
         dstSchemaName = oraCon.getUserName();
      }

      if(LOG.isDebugEnabled())
      {
        LOG.debug("Got DB Connection");
      }
      PreparedStatement ps = null;
      try
      {
        ps = con.prepareStatement("select 1 from ALL_TABLES where OWNER = ? and table_name=?");
        ps.setString(1,dstSchemaName);
        ps.setString(2,dstTableName);
        if (!ps.executeQuery().next())
          throw new SQLException("Table not found in ALL_TABLES");
        if(LOG.isDebugEnabled())
        {
          LOG.debug("Verified destination table exists: "
                    +MiscUtils.enquoteDouble(dstSchemaName)+"."+MiscUtils.enquoteDouble(dstTableName));
        }
      }
      catch (SQLException e)
      {
        // A SQLException here is logged as a missing table and rethrown. The outer catch then
        // wraps that IOException once more.
        LOG.fatal("Destination table does not exist:"
                  +MiscUtils.enquoteDouble(dstSchemaName)+"."+MiscUtils.enquoteDouble(dstTableName),
                  e);
        throw new IOException(e);
      }
      finally
      {
        try
        {
          if(ps != null) { ps.close(); }
        }
        catch (Exception e) { }
      }
    }
    catch (Exception e)
    {
      throw new IOException(e);
    }
    finally
    {
      // Close failures are swallowed so they do not replace the result or the exception of the
      // check.
      try
      { 
      
        if(con != null) { con.close(); } 
      }
      catch (Exception e) {}
    }
  }
  
  DBRecordWriter getRecordWriter()
  {
    return m_recordWriter;
  }
  
  abstract void commitTask(TaskAttemptContext context)
    throws OraLoaderException;
  
  abstract void abortTask(TaskAttemptContext context);

  //----------------------------------------------------------------------------
  protected abstract class DBRecordWriter
    extends RecordWriter<OraLoaderKey, OraLoaderRecord.OraRecordWritable> 
  {
    
    /**
     * Writes records into the destination table in batches, keeping one counter per partition run
     * when loading by partition. On close it writes a per-task log file and XML metrics.
     * Subclasses supply the bind context and the batch execution. write() and close() are
     * synchronized.
     */
    private final int taskId;
    private final Configuration conf;
    private final org.apache.hadoop.fs.Path logDir;
    private final LoaderMetadata m_meta;
    protected final DBPartition m_dbPartition;
    private final OraLoaderRecord                m_oraLoaderRec;
    private final DBKey                          m_keyIntervalPart;

    protected boolean           m_loadByPartition = OraLoaderConf.getLoadByPartitionDefaultVal();
    private   int               m_currentPartition = -1; // set to something the first time round
    private   String            m_partName = null;
    private   final String      m_partExtClause;
    protected int    m_defaultBatchSize = 0 ;
    
    private final DBOutputMetrics dboMetrics;
    private Counter currentCounter = null;
    
    private final org.apache.hadoop.mapreduce.Counter hCounter;
    private final org.apache.hadoop.mapreduce.Counter hCounterEst;
    
    public DBRecordWriter(TaskAttemptContext context, Path outputPath) 
      throws IOException, OraLoaderException
    {
      taskId = context.getTaskAttemptID().getTaskID().getId();
      conf = context.getConfiguration();
      // logDir and conf are assigned before openLogFile, which reads both.
      logDir = Utils.getOlhLogsDir(conf, outputPath);
      logWriter = openLogFile(context);

      hCounter = context.getCounter(CounterManager.COUNTER.REJECTED_RECORDS.getGroupDisplayName(),
				    CounterManager.COUNTER.REJECTED_RECORDS.getDisplayName());
      hCounterEst = context.getCounter(CounterManager.COUNTER.REJECTED_RECORDS_ESTIMATE.getGroupDisplayName(),
				       CounterManager.COUNTER.REJECTED_RECORDS_ESTIMATE.getDisplayName());
      dboMetrics = new DBOutputMetrics(taskId);
      // The total counter starts timing here, so the task's elapsed time includes the metadata
      // setup below.
      dboMetrics.setTotalCounter(new Counter("Total", hCounter, hCounterEst));
      currentCounter = new Counter("", hCounter, hCounterEst);
      // A failure after the log file is opened closes it before the exception leaves.
      try
      {
        m_meta = new LoaderMetadata(context);  
        DBMetadata dbmd = m_meta.getDBMetadata();
        m_dbPartition = new DBPartition(dbmd);
        Table table = dbmd.getTable();

        if(table.isPartitioned())
        {
          // To be able to support named and interval partitions with the same code
          // we generate a partition extension clause that does not include the partition 
          // name. It will need to append the name to it whether it is null or not.
          // As long as it gets null or a name, it's quoted, it will work.
          String extraFor = table.isIntervalPartition() ? " FOR" : "";
          // A composite interval table gives "SUBPARTITION FOR", and a plain range table gives
          // "PARTITION". getInsertStmt appends "(" and then either a quoted name or the literal key
          // values.
          if(table.isCompositePartition())
          {
            m_partExtClause = "SUBPARTITION" + extraFor; //SUBPARTITION clause
          } else
          {
            m_partExtClause = "PARTITION" + extraFor; //PARTITION clause 
          }
        } else
        {
          m_partExtClause = ""; // no partition extension clause
        }
        // initialize loader record 
        Column[] dbCols = table.getColumnsToLoad().toArray(new Column[0]) ;
        m_oraLoaderRec = new OraLoaderRecord(dbCols,dbmd.getNLSContext());
        setDefaultBatchSize(conf);
        setLoadByPartition(conf);
        // Only interval tables get a key. Its columns are the partition columns followed by the
        // subpartition columns, which is the order in which addIntervalPartValues writes literals
        // into PARTITION FOR (...).
        if (table.isIntervalPartition()) {
          List<Column> dbParts = new ArrayList<Column>();
          dbParts.addAll(table.getPartitionColumns());
          // if composite add the sub columns 
          if (table.isCompositePartition()) {
            dbParts.addAll(table.getSubpartitionColumns());
          }
          m_keyIntervalPart = new DBKey(dbParts.toArray(new Column[0]),dbmd.getNLSContext());
        } else {
          m_keyIntervalPart = null;
        }

        if(LOG.isInfoEnabled())
        {
          LOG.info("conf prop: defaultExecuteBatch: " + m_defaultBatchSize);
          LOG.info("conf prop: loadByPartition: " + m_loadByPartition);
        }    


        // The prologue needs logWriter, opened above. It writes the banner and opens the section
        // that logBadBatch and logBadRows fill.
        writePrologue();
      }
      catch (OraLoaderException | RuntimeException e)
      {
        logWriter.close();
        throw e;
      }
    }

    @Override
    public synchronized void write(OraLoaderKey key, OraLoaderRecord.OraRecordWritable value)
      throws IOException, InterruptedException
    {
      // A null key or value is dropped without being counted as processed or rejected.
      if ((null == key ) || (null == value))
      { 
        return ;
      }
      try
      {
        // the caller decides if it is a bad record if the wrap fails
        m_oraLoaderRec.wrap(value);    
        int newPartition = 0;
         
        boolean newPartitionFlag = false;
        
        // When load by partition is off, newPartition stays 0 and the flag stays false. Every
        // record then goes into the one unnamed counter created in the constructor, and the bind
        // context is opened only once.
        if (m_loadByPartition )
        {
          // If the current partition is different from that of the record, 
          // then close the previous partition and start storing the new
          // partition.
          newPartition = key.getDBPartitionId();
          newPartitionFlag = (m_currentPartition != newPartition);
        } 

        // if we got a new partition, we must close the old one
        if (newPartitionFlag)
        {
          
          // The flush and closeBindContext must run before m_currentPartition and m_partName
          // change, because the pending rows belong to the old partition's statement and to the
          // old counter's rowsInBatch.
          executeBatch(true) ; // close out the old partition
          
          closeBindContext();
            
          m_currentPartition = newPartition; // this is the new partition
                    
          // we've cleaned out the old batch, 
          // so reset the current counter to show it's been executed
          currentCounter.setEndTime();
          // On the first partition switch this adds the initial unnamed counter with no rows.
          // didWork() keeps it out of the report tables.
          dboMetrics.add(currentCounter);
          
          // reset current counter for new partition that we've got now
          m_partName = getPartitionName(m_currentPartition);
          // A failed name lookup yields null, so the counter falls back to the numeric partition
          // id.
          currentCounter = new Counter( (m_partName != null) ? MiscUtils.enquoteDouble(m_partName) : m_currentPartition+"", hCounter, hCounterEst);
        }
        
        // we are still working on the same portion of the load, we can keep going
        currentCounter.process();  // remember how many rows we've tackled here
        
        // if we have pulled the first row of this counter, 
        // we need to initialize the state for the prepared statement.
        if (currentCounter.rowsProcessed == 1) {
          // This runs on the first row of every counter, which is once per partition when loading
          // by partition. It runs after the previous partition was closed, so the statement built
          // here sees the new m_partName and, for interval tables, the values of this row.
          openBindContext(key,m_oraLoaderRec);
        }
        // add the record to the batch; the batch is executed below once it is full
        addRecordToBatch(m_oraLoaderRec);
        currentCounter.addToBatch(m_oraLoaderRec.getLength());
        // we hope we won't need to execute this batch, but 
        // make sure we don't execute an empty one....
        executeBatch( false );

      } 
      catch (OraLoaderException e)
      {
        LOG.debug("DBRecordWriter.write(): " + e);
        throw new IOException(e);
      }
    }

    @Override
    public synchronized void close(TaskAttemptContext context)
      throws IOException, InterruptedException
    {
      // The final partial batch is forced out before the counters are closed, so its rows appear
      // in the epilogue and in the stored XML metrics.
      try
      {

        // wrap up the last metrics collections and dispose of it
        executeBatch(true);

        currentCounter.setEndTime();
        dboMetrics.add(currentCounter);

        dboMetrics.getTotalCounter().setEndTime();
        long rowsRejected = dboMetrics.getTotalCounter().getRowsRejected();
        // Job counters are incremented only for nonzero totals.
        if (rowsRejected != 0)
        {
          context.getCounter(CounterManager.COUNTER.DBOF_ROWS_REJECTED.getGroupDisplayName(),
          CounterManager.COUNTER.DBOF_ROWS_REJECTED.getDisplayName()).increment(rowsRejected);
        }

        long rowsInQuestion = dboMetrics.getTotalCounter().getRowsInQuestion();
        if (rowsInQuestion != 0)
        {
          context.getCounter(CounterManager.COUNTER.DBOF_ROWS_IN_QUESTION.getGroupDisplayName(),
          CounterManager.COUNTER.DBOF_ROWS_IN_QUESTION.getDisplayName()).increment(rowsInQuestion);
        }
      }
      catch (OraLoaderException e)
      {
        throw new IOException(e);
      } finally {
        try {
          // Errors from closing the bind context are only logged, so the log file is still
          // finished and the metrics are still stored.
          closeBindContext();
        }
        catch(Exception e) { 
          LOG.warn("close(): error in finally: ",e);
        }

        if (logWriter != null)
        {
          writeEpilogue();
          logWriter.close();
          // Nulling the writer makes a repeated close() skip the epilogue instead of writing to a
          // closed stream.
          logWriter = null;
        }
        // Metrics are stored only for a task input/output context; otherwise writeReportSection
        // finds nothing for this task. An IOException thrown here from the finally block replaces
        // any exception already leaving the try block.
        if (context instanceof TaskInputOutputContext)
        {
          storeInXML((TaskInputOutputContext<?, ?, ?, ?>) context);
        } 
      }
    } 

    // bindContext must be set up for the handling of the rows
    abstract void openBindContext(OraLoaderKey key, OraLoaderRecord value) throws OraLoaderException;

    // closes the bind context
    abstract void closeBindContext() throws OraLoaderException;

    // bindContext setup to the point where the insert statement can be executed
    abstract void addRecordToBatch(OraLoaderRecord record) throws OraLoaderException;

    // bindContext sets up to the point where a record can be added, executes the batch, 
    // and verifies the requested number of records actually inserted
    // Returns the number of rows inserted
    abstract int executeBatch(int expectedRowCount) throws OraLoaderException;

    // returns the bind symbol to be used in the insert statement
    abstract String getBindSymbol(int colPos);
    /** 
     * executes a batch if it contains records and have enough records in the 
     * batch to exceed the minimum or a flush is being forced
     * 
     * @param force flush the current batch into the database
     */
    private void executeBatch(boolean force) throws OraLoaderException
    {
      // if we have rows waiting to be inserted and we have enough or it's time to flush
      if( ( currentCounter.rowsInBatch > 0)
          && (force || currentCounter.rowsInBatch >= m_defaultBatchSize)
        ) 
      {
        // try to flush the current batch out
        int rowsInserted = executeBatch(currentCounter.rowsInBatch);
        // update the batch metrics with the rows inserted
        currentCounter.executeBatch ( rowsInserted );
      }

    }
    
    /**
     * return the current partition name. Will be null if the table is not partitioned, 
     * or the value is an interval partition. 
     */
    String getPartName()
    {
      return m_partName;
    }
    
    /**
     * Set default batch size
     * @param conf   Configuration
     */
    protected void setDefaultBatchSize(Configuration conf)
    {
      int batchsize = OraLoaderConf.getDefaultBatchSize(conf, DEF_BATCH_SIZE);
      // Anything below 1 falls back to 100, so rowsInBatch >= m_defaultBatchSize always needs at
      // least one row.
      if(batchsize < 1)
      {
        String msg = "Invalid " +
          OraLoaderConf.PROPERTY.CONNECTION_DEFAULT_EXECUTE_BATCH +
          " value, resetting to default value: " +
          DBOutputFormat.DEF_BATCH_SIZE;
        LOG.warn(msg);
        batchsize = DBOutputFormat.DEF_BATCH_SIZE;
      }
      m_defaultBatchSize = batchsize;
    }
    
    int getDefaultBatchSize() { return m_defaultBatchSize ;}

    protected void setLoadByPartition(Configuration conf)
    {
      m_loadByPartition = OraLoaderConf.getLoadByPartition(conf);
    }

    LoaderMetadata getMetadata()
    {
      return m_meta;
    }
    
    /**
     * Parses the record last wrapped in write(), so the literals are those of the current row; for
     * example, a number and a month column give 100,'MON'. m_keyIntervalPart must be non-null,
     * that is, the table must be interval partitioned, and at least one literal is always written.
     */
    StringBuilder addIntervalPartValues(StringBuilder sb) throws OraLoaderException {
      m_keyIntervalPart.parse(m_oraLoaderRec);
      sb.append(m_keyIntervalPart.getSQLLiteral(0));
      int ncolsInIntervalPart = m_keyIntervalPart.getColumnCnt();
      for(int col=1; col<ncolsInIntervalPart ; col++) {
        sb.append(',');
        sb.append(m_keyIntervalPart.getSQLLiteral(col));
      }
      return sb;
    }
    
    /**
     * Build the Insert statement from the current metadata
     * @return the insert statement as a String
     */
    String getInsertStmt() throws OraLoaderException
    {
      // allocating enough room in the StringBuffer to contain all the strings
      String stmtHead = getStmtHead();
      String stmtBody = getStmtBody();

      // The extra 50 characters leave room for the partition extension clause.
      StringBuilder insert = new StringBuilder(50 + stmtHead.length() + stmtBody.length());
      // m_stmtHead was filled by the getStmtHead() call above.
      insert.append(m_stmtHead);
      
      // if we are loading into a partitioned table, we must tell the insert the partition to go to.
      if(m_loadByPartition)
      {
        // The clause reflects the partition current at the time of the call, for example INSERT
        // INTO S.T PARTITION ("P1") ("A", "B") VALUES (...). The statement must therefore be built
        // after m_partName or the current record is set.
        insert.append(' ').append(m_partExtClause).append('(');

        // the partition clause depends on whether it's an interval partition 
        // or range partition
        // If we have partition records, we must be loading an interval partition
        // otherwise we just use our partition name.
        if(m_keyIntervalPart != null)
        {
          // interval partitions look something like: PARTITION FOR (100,'MON')
          addIntervalPartValues(insert);
        }
        else
        {
          // name partitions look something like: PARTITION ("PART1")
          insert.append(MiscUtils.enquoteDouble(m_partName));
        }
        insert.append(')');
      }
      String stmt = insert.append(stmtBody).toString();
      LOG.info("Insert statement: " + stmt);
      return stmt;
    } 
    /** just the head of the INSERT statement
     * the head will be the same for an unpartitioned, named partitioned and interval partitioned table
     */
    private String m_stmtHead = null;
    private String getStmtHead()
    {
      // Built once, since the table does not change for the writer's life.
      if(m_stmtHead == null)
      { 
        Table table = m_meta.getDBMetadata().getTable();

        StringBuilder builder = new StringBuilder("INSERT INTO ");
        builder.append(table.getSchemaQualifiedName());
        m_stmtHead =  builder.toString();
      }
      return m_stmtHead;
    }

    /**
     * The body of the SQL statement with bindings. (Column_name .. ) VALUES (bindings ...)
     * This is generated once and saved
     */
    private String m_stmtBody = null;
    private String getStmtBody()
    {
      // Cached after the first call. columns[0] is read unconditionally, so the table must have at
      // least one column to load. For columns A and B the result is ("A", "B") VALUES (b0, b1),
      // where bN is getBindSymbol(N).
      if( m_stmtBody == null)  
      {
        Column[] columns = m_meta.getDBMetadata().getTable().getColumnsToLoad().toArray(new Column[0]);

        // The estimates of 32 characters per name and 5 per bind only presize the buffers; longer
        // text still fits.
        StringBuilder columnBuff = new StringBuilder(4 + 32 * columns.length);
        StringBuilder valuesBuff = new StringBuilder(10 + 5 * columns.length);

        // generate the "( col1, col2, ...) VALUES( ?, ?, ... )" clause
        columnBuff.append(" (");
        valuesBuff.append(" VALUES (");

        // put the first column on the parts
        columnBuff.append(MiscUtils.enquoteDouble(columns[0].getName()));
        valuesBuff.append(getBindSymbol(0));

        // Append the rest of the columns and their values.
        for (int i = 1; i < columns.length; i++)
        {
          columnBuff.append(", ");
          valuesBuff.append(", ");

          columnBuff.append(MiscUtils.enquoteDouble(columns[i].getName()));
          valuesBuff.append(getBindSymbol(i));
        }
        columnBuff.append(")");
        valuesBuff.append(")");

        m_stmtBody = columnBuff.append(valuesBuff).toString();
      }
      return m_stmtBody;
    }


    private String getPartitionName(int partitionId)
    {
      try {
        return m_dbPartition.getPartitionName(partitionId);
      } catch(OraLoaderException x) {
        LOG.error(null,x);
      }
      return null;
    }

  private TextDocumentWriter logWriter = null;

  // should be called only if the batch is greater than 1
  synchronized void logBadBatch(String message)
  {
    printErrorHeader();
    logWriter.writeVerbatim(message);

    // This relies on rowsInBatch still holding the failed batch, so it must run before the
    // counter's executeBatch resets it. For example, 250 rows processed with 50 in the batch
    // reports rows 200 to 250.
    int firstRecord = ((currentCounter.rowsProcessed - currentCounter.rowsInBatch));
    StringBuilder sb = new StringBuilder(100);
    sb.append("Failure between rows ").append(firstRecord).append(" and ");
    sb.append(currentCounter.rowsProcessed).append(". Insert status for ");
    sb.append(currentCounter.rowsInBatch).append(" rows is unknown.");
    logWriter.writeParagraph(sb);
    // The whole batch counts as in question, and half of it, rounded down, goes to the
    // estimated-rejects job counter.
    currentCounter.batchError();
  }
  
  private void printErrorHeader()
  {
      // The initial counter has an empty name, so unpartitioned loads print no partition header.
      if ( (currentCounter.name != null) && (currentCounter.name.length() > 0))
      {
          logWriter.writeParagraph("Partition: " + currentCounter.name);
      }  
  }

  /**
   * errsPos has one entry per row of the current batch, and a nonzero entry is that row's error
   * code. Entry i is reported as row firstRecord + i, so with 250 processed and 50 in the batch,
   * entry 3 is row 203. numOfBadRecords, not the count of nonzero entries, is added to the
   * rejected totals.
   */
  synchronized void logBadRows(int numOfBadRecords, int[] errsPos, String message)
  {
    printErrorHeader();
    if (message != null && (message.length() != 0))
    {
      logWriter.writeVerbatim(message);
    }

    int firstRecord = ((currentCounter.rowsProcessed - currentCounter.rowsInBatch));

    for(int i = 0; i < errsPos.length; i++)       
    { 
      if(errsPos[i] != 0)
      {
        logWriter.writeVerbatim("Failure with error code " + errsPos[i] + 
                                " at row " + (firstRecord + i) + ".\n");
      } 
    }
    currentCounter.batchError(numOfBadRecords);
  }

  private synchronized void writePrologue()
  {
    logWriter.writeVerbatim(Product.getBanner(""));
    logWriter.startSection("Insertion Errors", 1);
  }
 
  private synchronized void writeEpilogue()
  {
    logWriter.startSection("Task Information", 1);
    long elapsedTime = dboMetrics.totalCounter.getElapsedTime();
    // For example, 3,723,456 ms gives 1 h, 2 min, 3 s and 456 ms, printed as 01:02:03.456.
    long seconds = elapsedTime / 1000;
    long mseconds = elapsedTime % 1000;
    long minutes = seconds / 60;
    seconds = seconds % 60;
    long hours = minutes / 60;
    minutes = minutes % 60;

    DateFormat formatter;
    formatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    NumberFormat nf = new DecimalFormat("00");
    
    logWriter.startList();
    logWriter.addListItem(new StringBuffer("Task Id          ").append(taskId));
    logWriter.addListItem(new StringBuffer("Run began on     ").append(formatter.format(new Date(dboMetrics.totalCounter.beginTime))));
    logWriter.addListItem(new StringBuffer("Run ended on     ").append(formatter.format(new Date(dboMetrics.totalCounter.endTime))));
    logWriter.addListItem(new StringBuffer("Elapsed time was ").append(nf.format(hours)).append(':')
                          .append(nf.format(minutes)).append(':').append(nf.format(seconds))
                          .append('.').append(new DecimalFormat("000").format(mseconds)));
    logWriter.endList();
    
    String s = "Records processed";
    if(m_loadByPartition)
    {
      s = s + " by partition:";
    } else
    {
      s = s + ":";
    }
    logWriter.writeParagraph(s);
    // == compares references, so the in-question header appears only when getFormat() returns this
    // same JDBC string instance.
    DocumentWriter.ColumnInfo[] metricsTableHead = DBOutputFormat.getMetricsTableHead( null, 
      (m_loadByPartition ? "Partition Name" : null), 
      (DBOutputFormat.this.getFormat() == JDBC),
      logWriter.getTableWidth());
    logWriter.startTable(metricsTableHead);
    // Counters that processed no rows are left out, but the total line is always printed.
    for(Counter c : dboMetrics.getCounterList())
    {
      if(c.didWork())
      {
        DBOutputFormat.addTableLine(logWriter, null, m_loadByPartition, c);
      }
    }
    logWriter.addTableHLine();
    DBOutputFormat.addTableLine(logWriter, null, m_loadByPartition,dboMetrics.getTotalCounter());
    logWriter.endTable();
    
    logWriter.startSection("System Information", 1);
    logWriter.startList();
    
    Properties jsp = System.getProperties();
    {
      for( String k : jsp.stringPropertyNames())
      {
        logWriter.addListItem(k,jsp.getProperty(k));
      }
      logWriter.addListItem("Default timezone", TimeZone.getDefault().getID());
      logWriter.addListItem("Host", MiscUtils.getSimpleHostName());
    }
    
    {
      String[] keys = { "Repository-Id", "Built-Against"  };
      String[] results  = MiscUtils.getInfoFromJar(DBOutputFormat.class, null, keys );
      
      if(null != results) {
        // A null result means no jar information, and the items are skipped. A result of a
        // different length from keys ends the epilogue with an exception.
        int nKeys = Math.min(keys.length,results.length);
        if(nKeys != keys.length) {
          throw new IllegalStateException("Internal error: getInfoFromJar " + keys.length + " " + results.length);
        }

        for(int key=0; key<nKeys ; key++) {
          logWriter.addListItem("OLH " + keys[key], results[key]);
        }
      }
    }

    logWriter.endList();
  }

  private void storeInXML(TaskInputOutputContext<?, ?, ?, ?> context)
    throws IOException
  {
    try
    {
      Utils.storeMetricsToXML(context, DBOutputFormat.this.getFormat(), dboMetrics);
    }
    catch (JAXBException e)
    {
      throw new IOException(e);
    }
  }

  protected String getExtension()
  {
    return "log";
  }

  private String generateLogFileName( TaskAttemptContext context )
  {
    return Utils.generateFileName(
      context, DBOutputFormat.this.getFormat(), null, getExtension() );
  }

  private TextDocumentWriter openLogFile( TaskAttemptContext context ) throws IOException
  {
    FileSystem fs = logDir.getFileSystem( conf );
    Path logPath = new Path( logDir, generateLogFileName( context ) );

    // overwrite is false, so creation fails if a log with the generated name already exists.
    return new TextDocumentWriter(new PrintStream(fs.create(logPath, false)));
  }
}

  //----------------------------------------------------------------------------
  public void writeReportSection(DocumentWriter dw, Job job)
   throws IOException, JAXBException
  {
    String outputFormat = getFormat();
    List<DBOutputMetrics> metricsList = Utils.loadMetricsFromXML(job, outputFormat , DBOutputMetrics.class);

    // If no task stored metrics, no section is written at all.
    if(metricsList.size() == 0)
    {
      return;
    }

    dw.startSection("Output Format Metrics", 2);
    dw.writeParagraph("Summary table by task:");
    int width = dw instanceof TextDocumentWriter
                ? ((TextDocumentWriter)dw).getTableWidth()
                : 120;

    DocumentWriter.ColumnInfo[] metricsTableHead =
      getMetricsTableHead(job.getNumReduceTasks() > 0 ? "Reducer Id" : "Mapper Id",
                          null, getFormat() == JDBC, width);

    dw.startTable(metricsTableHead);
    for(DBOutputMetrics h : metricsList)
    {
      addTableLine(dw,h.getTaskId()+"", false,h.getTotalCounter());
    }
    // A no-arg Counter starts with beginTime MAX and endTime MIN, so accumulateDuration keeps the
    // earliest start and the latest end. The total duration is therefore the span of all tasks,
    // not their sum.
    Counter total = new Counter();
    // total up all the metrics
    for(DBOutputMetrics h : metricsList)
    {
      total.accumulateDuration(h.getTotalCounter());
    }
    dw.addTableHLine();
    addTableLine(dw, "Total", false, total); //get the global total
    dw.endTable();
    boolean showDetail = true;
    {
      // The detailed table is skipped for map-only jobs and for a single reducer that is not
      // loading by partition.
      if ( ((job.getNumReduceTasks() == 1)
            && (!OraLoaderConf.getLoadByPartition(job.getConfiguration())))
            || (job.getNumReduceTasks() == 0))
      {
        showDetail = false;
      }
    }
    if (showDetail)
    {
      dw.writeParagraph("Detailed table:");
      dw.startTable( getMetricsTableHead( job.getNumReduceTasks() > 0 ? 
                                        "Reducer Id" : "Mapper Id", 
                                        "DB Partition", false, width) );
      for(DBOutputMetrics h : metricsList)
      {
        List<Counter> l = h.getCounterList();
        for(Counter c : l)
        {
          if(c.didWork())
          {
            addTableLine(dw, h.getTaskId() + "", true, c);
          }
        }
      }
      dw.endTable();
    }
   }

  /**
   * The six auto-width columns share what is left after the fixed columns and one separator
   * between each pair. With id, partition and width 120: (120 - 24 - 15 - 8 - 10 - 10 + 1) / 6 =
   * 9. Without either: (120 - 15 - 10 - 8 + 1) / 6 ≈ 14.7. nCol - nVarCol is always 6.
   */
  protected static DocumentWriter.ColumnInfo[] getMetricsTableHead(String idColumnHead,
                                                    String partColumnHead,
                                                    boolean rejectedInQuestion,
                                                    int totalWidth)
  {

    boolean hasPart  = partColumnHead != null;
    boolean hasId = idColumnHead != null;
    // make up the array of titles
    int nCol = 10;
    int nVarCol = 4;
    float mapperWidth = 8;
    float partWidth = 24;
    float mbsPerSecWidth = 10;
    float bytes = 15;

    if(!hasId)
    {
      mapperWidth = 0;
      nCol--;
      nVarCol--;
    }
    if(!hasPart)
    {
      partWidth = 0;
      nCol--;
      nVarCol--;
    }
    float w = (totalWidth - partWidth - bytes - mapperWidth - mbsPerSecWidth - nCol + 1) / ((float)nCol - nVarCol); // auto column width
    DocumentWriter.ColumnInfo[] ret = new DocumentWriter.ColumnInfo[nCol];
    int col = 0;
    if(hasId)
    {
      ret[col++] = new DocumentWriter.ColumnInfo(idColumnHead, mapperWidth, DocumentWriter.ALIGNMENT.LEFT);
    }
    if(hasPart)
    {
      // The partition column is left-aligned when it is the first column.
      ret[col++] = new DocumentWriter.ColumnInfo(partColumnHead, partWidth, hasId ? DocumentWriter.ALIGNMENT.RIGHT : DocumentWriter.ALIGNMENT.LEFT);
    }
    ret[col++] = new DocumentWriter.ColumnInfo("Duration (seconds)", w, DocumentWriter.ALIGNMENT.RIGHT);
    ret[col++] = new DocumentWriter.ColumnInfo("Bytes Processed", bytes, DocumentWriter.ALIGNMENT.RIGHT);
    ret[col++] = new DocumentWriter.ColumnInfo("MBytes per sec", mbsPerSecWidth, DocumentWriter.ALIGNMENT.RIGHT);
    ret[col++] = new DocumentWriter.ColumnInfo("Records Processed", w, DocumentWriter.ALIGNMENT.RIGHT);
    ret[col++] = new DocumentWriter.ColumnInfo("Records Inserted", w, DocumentWriter.ALIGNMENT.RIGHT);
    ret[col++] = new DocumentWriter.ColumnInfo(rejectedInQuestion ?  "Records In Question" : "Records Rejected", w, DocumentWriter.ALIGNMENT.RIGHT);
    ret[col++] = new DocumentWriter.ColumnInfo("Batch Count", w, DocumentWriter.ALIGNMENT.RIGHT);
    ret[col++] = new DocumentWriter.ColumnInfo("Batch Errors", w, DocumentWriter.ALIGNMENT.RIGHT);
    return ret;
      
  }

  private static final NumberFormat MB_FORMAT = new DecimalFormat("####.#");

  /**
   * Items must be added in the same order as the columns from getMetricsTableHead. Rejected and
   * in-question rows share one column, whose header getMetricsTableHead chooses.
   */
  protected static void addTableLine(DocumentWriter dw, String id,boolean inclPart , Counter c)
  {
    if(id != null)
    {
      dw.addTableItem(id);
    }
    if(inclPart)
    {
      dw.addTableItem(c.getName());
    }
    dw.addTableItem(c.getElapsedTimeInSeconds());
    dw.addTableItem(c.getBytesProcessed()+"");
    // DecimalFormat is not thread-safe, so the shared static instance is used under its own lock.
    synchronized(MB_FORMAT)
    {
      dw.addTableItem((MB_FORMAT.format(c.getThruputMB())));
    }
    dw.addTableItem(c.getRowsProcessed()+"");
    dw.addTableItem(c.getRowsInserted()+"");
    dw.addTableItem((c.getRowsRejected() + c.getRowsInQuestion()) + "");
    dw.addTableItem(c.getBatchCount()+"");
    dw.addTableItem(c.getBatchErrors()+"");
  }

  /**
   * JAXB form of one task's metrics: the per-partition counters in order plus the task total. It
   * is stored at close and read back by writeReportSection.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {
      "counterList",
      "totalCounter"
  })
  @XmlRootElement(name = "DBOutputMetrics")
  private static class DBOutputMetrics
  {
    public DBOutputMetrics()
    {
    }

    public DBOutputMetrics(int taskId)
    {
      this();
      setTaskId(taskId);
    }

    public void add(Counter c)
    {
      // update total
      getCounterList().add(c);
      // Only counts are added here. The total's begin and end times come from its own constructor
      // and from setEndTime in close().
      getTotalCounter().accumulate(c);
    }

    /**
     * Gets the value of the counterList property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the counterList property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCounterList().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DBOutputFormat.Counter }
     * 
     * 
     */
    public java.util.List<Counter> getCounterList()
    {
      if(counterList == null)
      {
        counterList = new ArrayList<DBOutputFormat.Counter>();
      }
      return this.counterList;
    }

    /**
     * Gets the value of the totalCounter property.
     * 
     * @return
     *     possible object is
     *     {@link DBOutputFormat.Counter }
     *     
     */
    public Counter getTotalCounter()
    {
      return totalCounter;
    }

    /**
     * Sets the value of the totalCounter property.
     * 
     * @param value
     *     allowed object is
     *     {@link DBOutputFormat.Counter }
     *     
     */
    public void setTotalCounter(Counter value)
    {
      this.totalCounter = value;
    }

    /**
     * Gets the value of the taskId property.
     * 
     */
    public int getTaskId()
    {
      return taskId;
    }

    /**
     * Sets the value of the taskId property.
     * 
     */
    public void setTaskId(int value)
    {
      this.taskId = value;
    }

    protected java.util.List<Counter> counterList;
    @XmlElement(required = true)
    protected Counter totalCounter;
    @XmlAttribute
    protected int taskId;
  }

  /**
   * <p>Java class for Counter complex type.
   * 
   * <p>The following schema fragment specifies the expected content contained within this class.
   * 
   * <pre>
   * &lt;complexType name="Counter">
   *   &lt;complexContent>
   *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
   *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
   *       &lt;attribute name="beginTime" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
   *       &lt;attribute name="endTime" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
   *       &lt;attribute name="bytesProcessed" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
   *       &lt;attribute name="rowsProcessed" type="{http://www.w3.org/2001/XMLSchema}int" default="0" />
   *       &lt;attribute name="rowsInserted" type="{http://www.w3.org/2001/XMLSchema}int" default="0" />
   *       &lt;attribute name="batchCount" type="{http://www.w3.org/2001/XMLSchema}int" default="0" />
   *       &lt;attribute name="rowsInBatch" type="{http://www.w3.org/2001/XMLSchema}int" default="0" />
   *       &lt;attribute name="batchErrors" type="{http://www.w3.org/2001/XMLSchema}int" default="0" />
   *       &lt;attribute name="rowsRejected" type="{http://www.w3.org/2001/XMLSchema}int" />
   *       &lt;attribute name="rowsInQuestion" type="{http://www.w3.org/2001/XMLSchema}int" default="0" />
   *     &lt;/restriction>
   *   &lt;/complexContent>
   * &lt;/complexType>
   * </pre>
   * 
   * 
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "Counter")
  private static class Counter
  {
    public Counter()
    {
      rowsRejected = 0;
      // Begin MAX and end MIN are the neutral values for the min and max in accumulateDuration.
      // Until then the elapsed time is negative, which getThruput treats as zero.
      beginTime = Long.MAX_VALUE;
      endTime = Long.MIN_VALUE;
      bytesProcessed = 0;
    }

    private Counter(String n, org.apache.hadoop.mapreduce.Counter jobCounter,
                    org.apache.hadoop.mapreduce.Counter jobCounterEst)
    {
      this();
      setName(n);
      hCounter = jobCounter;
      hCounterEst = jobCounterEst;
      // Named counters are timed from their creation, that is, from the moment write() switches to
      // their partition.
      beginTime = System.currentTimeMillis();
      endTime = beginTime;
    }

    private void process()
    {
      rowsProcessed++;
    }

    private void addToBatch(long byteLen)
    {
      rowsInBatch++;
      bytesProcessed += byteLen;
    }
    private void executeBatch(int newRowsInserted )
    {
      rowsInserted += newRowsInserted;
      batchCount++;
      rowsInBatch = 0;
    }

    // used by the partition counter to mark a batch whose insert status is unknown
    private void batchError()
    {
      batchErrors++;
      rowsInQuestion += rowsInBatch;
      // Integer halving: 50 rows add 25 to the estimate, and a single row adds nothing.
      hCounterEst.increment(rowsInBatch / 2); // Reducer should update REJECTED_RECORDS_ESTIMATE
    }
    
    // used by the partition counter to mark records rejected, with specific cause
    private void batchError(int rowsRejected)
    {
      batchErrors++;
      this.rowsRejected += rowsRejected;
      hCounter.increment(rowsRejected) ; // Reducer should update REJECTED_RECORDS
    }

    // used to roll up the total counts
    private void accumulate( Counter other )
      {
      if(other != null)
      {
        this.rowsProcessed += other.rowsProcessed;
        this.rowsInserted += other.rowsInserted;
        this.batchCount += other.batchCount;
        this.batchErrors += other.batchErrors;
        this.rowsInQuestion += other.rowsInQuestion;
        this.rowsRejected += other.rowsRejected;
        this.bytesProcessed += other.bytesProcessed;
      }
    }

    // used to update the total metrics. Includes accumulate(other)
    // plus a full set of end points to operate a span of time
    // including all elements in the accumulate call.
    private void accumulateDuration( Counter other )
    {
      if(other != null)
      {
          this.accumulate( other );
          this.beginTime = Math.min(this.beginTime, other.beginTime);
          this.endTime = Math.max(this.endTime, other.endTime);
      }

    }
    private void setEndTime()
    {
      this.endTime = System.currentTimeMillis();
    }

    // bytesProcessed /(MB)/ ((end-start)/1000) == bytesProcessed*1000 /MB*(end-start)
    private long getElapsedTime()
    {
      return getEndTime() - getBeginTime();
    }

    private String getElapsedTimeInSeconds()
    {
       // Rounded to whole seconds: 1,499 ms shows 1 and 1,500 ms shows 2.
       return "" + Math.round((double)(this.endTime - this.beginTime)/1000);
    }
    private double getThruput()
    {
      long elapsedTime = getElapsedTime();
      if(elapsedTime > 0)
      {
        // Bytes times 1000 over milliseconds gives bytes per second. For example, 10,485,760 bytes
        // in 5,000 ms give 2,097,152 B/s, shown as 2 MBytes per sec.
        return (double) (this.bytesProcessed * 1000) / elapsedTime;
      } 
      return 0;
    }
    private double getThruputKb()
    {
      return getThruput() / 1024;
    }

    private double getThruputMB()
    {
      return getThruput() / (1024L * 1024L);
    }

    private double getMBProcessed()
    {
      return this.bytesProcessed / (1024.0 * 1024.0);
    }

    private boolean didWork()
    {
      // Rows processed, not rows inserted, decide whether the counter is listed, so a partition
      // whose rows were all rejected still appears.
      return this.rowsProcessed > 0;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName()
    {
      return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value)
    {
      this.name = value;
    }

    /**
     * Gets the value of the beginTime property.
     * 
     */
    public long getBeginTime()
    {
      return beginTime;
    }

    /**
     * Gets the value of the endTime property.
     * 
     */
    public long getEndTime()
    {
      return endTime;
    }

    /**
     * Gets the value of the bytesProcessed property.
     * 
     */
    public long getBytesProcessed()
    {
      return bytesProcessed;
    }

    /**
     * Gets the value of the rowsProcessed property.
     * 
     */
    public int getRowsProcessed()
    {
      return rowsProcessed;
    }

    /**
     * Gets the value of the rowsInserted property.
     * 
     */
    public int getRowsInserted()
    {
      return rowsInserted;
    }

    /**
     * Gets the value of the batchCount property.
     * 
     */
    public int getBatchCount()
    {
      return batchCount;
    }

    /**
     * Gets the value of the batchErrors property.
     * 
     */
    public int getBatchErrors()
    {
      return batchErrors;
    }

    /**
     * Gets the value of the rowsRejected property.
     * 
     */
    public int getRowsRejected()
    {
      return rowsRejected;
    }

    /**
     * Gets the value of the rowsInQuestion property.
     * 
     */
    public int getRowsInQuestion()
    {
      return rowsInQuestion;
    }

    @XmlAttribute
    protected String name; // name for named and interval partitions, the partition id for all others
    @XmlAttribute
    protected long beginTime;
    @XmlAttribute
    protected long endTime;
    @XmlAttribute
    protected long bytesProcessed;
    @XmlAttribute
    protected int rowsProcessed = 0;
    @XmlAttribute
    protected int rowsInserted = 0;
    @XmlAttribute
    protected int batchCount = 0;
    @XmlAttribute
    protected int rowsInBatch = 0; // the number of rows in the current batch
    @XmlAttribute
    protected int batchErrors = 0;
    @XmlAttribute
    protected int rowsRejected;
    @XmlAttribute
    protected int rowsInQuestion = 0;
    @XmlTransient
    protected org.apache.hadoop.mapreduce.Counter hCounter;      // report rejected records
    @XmlTransient
    protected org.apache.hadoop.mapreduce.Counter hCounterEst;   // report estimated rejected records
  }
}
