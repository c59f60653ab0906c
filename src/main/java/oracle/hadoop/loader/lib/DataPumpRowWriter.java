package oracle.hadoop.loader.lib;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.lib.DataPumpRowPiece.RowPieceWriter;

/**
 * This instance does the actual writing of the row pieces for a single row
 * possibly including slow path and fast path columns.
 */
public abstract class DataPumpRowWriter {
  
  /**
   * whether trailing null columns are dropped from a row
   */
  final boolean trimTrailingNulls;

  public DataPumpRowWriter(boolean trimTrailingNulls) {
    this.trimTrailingNulls = trimTrailingNulls;
  }

  /**
   * If configured by the client. determine the number of columns in a row
   * without any trailing null columns.  If trimTrailingNulls is not enabled,
   * then simply return the length of the input array.
   * 
   * @param cols array of row elements
   * @return number of columns in the row without trailing null elements (but at
   * least 1).
   */
  protected int getColumnCountWithoutTrailingNulls(byte[][] cols) {
    int result;
    if (!trimTrailingNulls) {
      // the default
      result = cols.length;
    }
    else {
      // find the largest column ind without trailing nulls
      result = 1; // keep at least column 1.
      // The loop stops at index 1, so column 0 is always kept, even when it is null. Example:
      // {a,null,b,null,null} gives 3 and {null,null} gives 1. An empty array gives 1 here, but 0
      // when trimming is off.
      for (int ii = cols.length-1 ; ii >= 1; ii--) {
        if (cols[ii] != null) {
          result = ii + 1;
          break;
        }
      }
    }
    return result;
  }
  

  /**
   * Implementations add the pieces in the order they must be written.
   */
  public abstract void enqueueRowPiecesForRow(final byte[][] columns,
    Queue<RowPieceWriter> queue) throws IOException;

  /**
   * 
   * @param columns
   * @param rowOutputStream - where the output is to be written
   * @param tally - a GranuleMaker that provides aggregate row lengths
   * @throws IOException
   */
  public void writeRowPieces(final byte[][] columns,
      final DataOutput rowOutputStream, GranuleMaker tally) throws IOException {
  
    // Create a queue to hold the row pieces for this row.
    Queue<RowPieceWriter> rowPiecesForRow = new LinkedList<RowPieceWriter>();
    // All pieces are built before anything is written, so the row's length can be summed from
    // their lengths.
    enqueueRowPiecesForRow(columns, rowPiecesForRow);
    
    long rowLen = 0;
    // now write the row pieces for the row.
    for (RowPieceWriter dpRowPieceWriter : rowPiecesForRow) {
      // The row length includes the piece headers. The tally gets one entry per row, not one per
      // piece, and it may be null.
      rowLen += dpRowPieceWriter.getLength();
      dpRowPieceWriter.write(rowOutputStream);
    }
    if (tally != null) {
      tally.addRowLength(rowLen);
    }
  }
  
  
  /**
   * Returns a fast encoder for tables without LOBs, a slow encoder otherwise.
   * 
   * @param table
   * @param trimTrailingNulls
   * @return
   */
  public static DataPumpRowWriter getInstance(ITable table,
      boolean trimTrailingNulls) {
    final DataPumpRowWriter instance;
    // A single LOB column is enough to select the slow encoder.
    if (!hasLOBs(table)) {
      instance = new FastRowPieceEncoder(trimTrailingNulls);
    }
    else {
      instance = new SlowRowPieceEncoder(table, trimTrailingNulls);
    }
    return instance;
  }


  /**
   * @param table
   * @return
   */
  private static boolean hasLOBs(ITable table) {
    // test if the columns are lob or non lob types
    boolean hasLOBs = false;
    for (IColumn col : table.getColumns()) {
      if (col.isLobType()) {
        hasLOBs = true;
        break;
      }
    }
    return hasLOBs;
  }


  /**
   * This type of row piece writer is used when there are no LOBs in the table.
   */
  public static class FastRowPieceEncoder extends DataPumpRowWriter {

    /**
     * @param trimTrailingNulls 
     * 
     */
    public FastRowPieceEncoder(boolean trimTrailingNulls) {
      super(trimTrailingNulls);
    }


    /* (non-Javadoc)
     * @see oracle.hadoop.loader.lib.DataPumpRowWriter#enqueueRowPiecesForRow(byte[][], java.util.Queue)
     */
    @Override
    public void enqueueRowPiecesForRow(final byte[][] columns,
      Queue<RowPieceWriter> queue) throws IOException {
      DataPumpRowPiece.enqueueFastRowPiecesForRow(columns,
        getColumnCountWithoutTrailingNulls(columns), queue);
    }
  }


  /**
   * Row piece writer used when the table has at least one LOB column. It reorders the columns
   * according to DPColumnOrder.
   */
  public static class SlowRowPieceEncoder extends DataPumpRowWriter {

    final DPColumnOrder dpColOrder;


    /**
     * @param table
     * @param trimTrailingNulls 
     */
    public SlowRowPieceEncoder(ITable table, boolean trimTrailingNulls) {
      super(trimTrailingNulls);
      dpColOrder = DPColumnOrder.getInstance(table);
    }
    
    @Override
    public String toString() {
      return this.getClass() + "; " + dpColOrder.toString();
    }
    

    /* (non-Javadoc)
     * @see oracle.hadoop.loader.lib.DataPumpRowWriter#enqueueRowPiecesForRow(byte[][], java.util.Queue)
     */
    @Override
    public void enqueueRowPiecesForRow(byte[][] columns,
      Queue<RowPieceWriter> queue) throws IOException {
      // Input column i moves to slot getDataColumnIndex(i) in a new array, so the caller's array
      // is not changed. The mapping must be a permutation of 0..length-1. An out-of-range slot
      // throws, and two inputs mapped to the same slot would overwrite each other.
      if (!dpColOrder.isIdentity()) {
        final byte[][] tmpCols = new byte[columns.length][];
        for (int i = 0; i < columns.length; i++) {
          tmpCols[dpColOrder.getDataColumnIndex(i)] = columns[i];
        }
        columns = tmpCols;
      }
      // Trailing nulls are trimmed after reordering, so they are counted in the reordered column
      // order.
      DataPumpRowPiece.enqueueSlowRowPiecesForRow(columns,
          getColumnCountWithoutTrailingNulls(columns), queue);
    }
  }


  /**
   * Write a load input row.  This is used by Loader
   * 
   * @param row
   * @param rowOutputStream
   * @param tally
   * @throws IOException
   */
  public static void writeRows(final byte[] row,
      final DataOutput rowOutputStream, GranuleMaker tally) throws IOException {
    // The bytes are written unchanged, and the whole array counts as one row length.
    rowOutputStream.write(row);
    if (tally != null) {
      tally.addRowLength(row.length);
    }
  }
  
  
}
