/*
 * Loads rows into the target table through JDBC, using one connection per task attempt. The record
 * writer opens that connection when it first needs it, turns autocommit off and stores it in a
 * static map keyed by attempt ID. It then prepares the insert statement for each bind context,
 * binds every record's columns by position and runs them as a batch, counting inserted and
 * rejected rows. commitTask or abortTask later takes the connection out of the map, commits or
 * rolls back, and closes it.
 */
package oracle.hadoop.loader.lib.output;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.OraLoaderKey;
import oracle.hadoop.loader.OraLoaderRecord;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.database.DBColumn;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;

/**
 * Inserts the rows into the target table through JDBC, in batches of a PreparedStatement. Each
 * task has one connection; its rows are committed when the task commits and rolled back when it
 * aborts.
 */
public class JDBCOutputFormat extends DBOutputFormat
{
  private static final Log LOG = LogFactory.getLog(JDBCOutputFormat.class);

  /**
   * The connection of each task attempt that has inserted rows. Hadoop makes one instance of the
   * output format for the record writer and another for the committer, so they meet here.
   */
  private static final Map<TaskAttemptID, Connection> s_connections =
    new ConcurrentHashMap<TaskAttemptID, Connection>();

  @Override
  protected String getFormat()
  {
    return JDBC;
  }

  @Override
  public RecordWriter<OraLoaderKey, OraLoaderRecord.OraRecordWritable>
  getRecordWriter(TaskAttemptContext context) throws IOException
  {
    try
    {
      m_recordWriter = new JDBCRecordWriter(context, getOutputPath(context));
      return m_recordWriter;
    }
    catch (OraLoaderException e)
    {
      throw new IOException(e);
    }
  }

  /**
   * Wraps the driver error under the SQL_ERROR code and keeps it as the cause, so the original
   * stack trace stays with the OraLoaderException.
   */
  private static OraLoaderException sqlError(SQLException e)
  {
    OraLoaderException ole = new OraLoaderException(OraLoaderException.CODE.SQL_ERROR,
                                                    OraLoaderMessage.MSG.SQL_ERROR, e.getMessage());
    ole.initCause(e);
    return ole;
  }

  @Override
  void commitTask(TaskAttemptContext context) throws OraLoaderException
  {
    // The entry is removed before committing, so a repeated call for the same attempt finds
    // nothing and returns. An attempt that never opened a bind context has no entry and nothing to
    // commit. The try block closes the connection even when commit throws.
    Connection con = s_connections.remove(context.getTaskAttemptID());
    if (con == null)
      return;
    try (Connection c = con)
    {
      c.commit();
    }
    catch (SQLException e)
    {
      throw sqlError(e);
    }
  }

  @Override
  void abortTask(TaskAttemptContext context)
  {
    // A rollback failure is only logged, and the connection is still closed by the try block.
    Connection con = s_connections.remove(context.getTaskAttemptID());
    if (con == null)
      return;
    try (Connection c = con)
    {
      c.rollback();
    }
    catch (SQLException e)
    {
      LOG.warn("abortTask(): rollback failed", e);
    }
  }

  private class JDBCRecordWriter extends DBRecordWriter
  {
    private final TaskAttemptContext m_context;
    private PreparedStatement m_stmt = null;

    JDBCRecordWriter(TaskAttemptContext context, Path outputPath)
      throws IOException, OraLoaderException
    {
      super(context, outputPath);
      m_context = context;
    }

    @Override
    void openBindContext(OraLoaderKey key, OraLoaderRecord value) throws OraLoaderException
    {
      try
      {
        // Every bind context of one attempt reuses the same connection, so all of that attempt's
        // rows share one transaction. With autocommit off, none of them are committed before
        // commitTask.
        Connection con = s_connections.get(m_context.getTaskAttemptID());
        if (con == null)
        {
          con = Utils.getConnection(m_context);
          con.setAutoCommit(false);
          s_connections.put(m_context.getTaskAttemptID(), con);
        }
        m_stmt = con.prepareStatement(getInsertStmt());
      }
      catch (SQLException e)
      {
        throw sqlError(e);
      }
    }

    @Override
    void closeBindContext() throws OraLoaderException
    {
      if (m_stmt == null)
        return;
      try
      {
        m_stmt.close();
      }
      catch (SQLException e)
      {
        throw sqlError(e);
      }
      finally
      {
        // Clearing the statement in finally makes a repeated call return early, even when close
        // failed.
        m_stmt = null;
      }
    }

    @Override
    void addRecordToBatch(OraLoaderRecord record) throws OraLoaderException
    {
      Column[] columns = record.getColumns();
      try
      {
        for (int i = 0; i < columns.length; i++)
        {
          DBColumn value = record.getDBColumn(i);
          // A value with no bytes is bound as SQL NULL of the column's JDBC type. JDBC parameters
          // count from 1, hence i + 1.
          if (value.getBytes() == null)
            m_stmt.setNull(i + 1, columns[i].getType().getJdbcTypeNum());
          else
            m_stmt.setObject(i + 1, value.getDatum());
        }
        m_stmt.addBatch();
      }
      catch (SQLException e)
      {
        throw sqlError(e);
      }
    }

    @Override
    int executeBatch(int expectedRowCount) throws OraLoaderException
    {
      try
      {
        int inserted = 0;
        // SUCCESS_NO_INFO counts as one row. For example, counts [1, SUCCESS_NO_INFO, 1] add up to
        // 3. A total that differs from the expected count is logged, but that total is still
        // returned.
        for (int count : m_stmt.executeBatch())
          inserted += (count == Statement.SUCCESS_NO_INFO) ? 1 : count;
        if (inserted != expectedRowCount)
          logBadBatch("The batch of " + expectedRowCount + " rows inserted " + inserted + ".\n");
        return inserted;
      }
      catch (BatchUpdateException e)
      {
        int[] counts = e.getUpdateCounts();
        // a driver that stopped at the first bad row leaves the status of the others unknown
        if (counts == null || counts.length != expectedRowCount)
        {
          logBadBatch(e.getMessage() + "\n");
          return 0;
        }
        // Counts of the same length as the batch show the driver ran every row. With 4 rows and
        // counts [1, EXECUTE_FAILED, 1, 1], one row is rejected with the exception's error code,
        // or -1 when that code is 0, and 3 is returned.
        int[] errors = new int[counts.length];
        int rejected = 0;
        for (int i = 0; i < counts.length; i++)
        {
          if (counts[i] == Statement.EXECUTE_FAILED)
          {
            errors[i] = (e.getErrorCode() != 0) ? e.getErrorCode() : -1;
            rejected++;
          }
        }
        logBadRows(rejected, errors, e.getMessage() + "\n");
        return expectedRowCount - rejected;
      }
      catch (SQLException e)
      {
        throw sqlError(e);
      }
    }

    @Override
    String getBindSymbol(int colPos)
    {
      // Every column gets the same positional placeholder, because JDBC binds parameters by their
      // order and colPos is not needed.
      return "?";
    }
  }
}
