package oracle.hadoop.loader.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import oracle.hadoop.loader.lib.DataPumpRowPiece.ByteSource;
import oracle.hadoop.loader.lib.DataPumpRowPiece.RowPieceReader;

/**
 * Reads one row of a data pump file. A row is made of one or more row pieces, and a single column
 * may be split across consecutive pieces.
 */
public class DataPumpRowReader {


  /**
   * holds the totalLength on disk of this row in bytes, including the row
   * piece headers.
   */
  final long length;


  /**
   * row pieces for this row.
   */
  private final RowPieceReader[] rowPieces;
  /**
   * For each row piece, the global index of its first column, in the same order as rowPieces. It
   * is filled in ascending order so that Arrays.binarySearch can be used on it.
   */
  private final int[] firstColInds;
  /**
   * total number of columns there should be for this row.
   */
  final int numCols;
  


  /**
   * creates a new row reader for the next row in the data pump file.
   * @param source
   * @param refColDesc
   * @throws IOException 
   */
  public DataPumpRowReader(ByteSource source, RefColDesc refColDesc) throws IOException {
    List<RowPieceReader> tmpRowPieces = new ArrayList<DataPumpRowPiece.RowPieceReader>();
    // the first column in this row
    int nextColInd = 0;
    long length = 0;

    // read all of the row pieces for this row
    //
    RowPieceReader rowPieceReader;
    // Each piece is read starting at nextColInd. Reading stops at the first piece that reports it
    // is the last one for this row.
    do {
      rowPieceReader = DataPumpRowPiece.getRowPieceReader(source, nextColInd, refColDesc);
      tmpRowPieces.add(rowPieceReader);
      length += rowPieceReader.getLength();

      // we advance nextColInd by the number of columns in the last row piece
      nextColInd += rowPieceReader.getColumnCount();

      // A column split across pieces appears in both pieces, so it must be counted only once.
      // Example: piece A has 3 columns and its last one continues, piece B has 2 columns; numCols
      // = 3 - 1 + 2 = 4.
      if (rowPieceReader.lastColumn_hasNext()) {
        // if the last column continues in the next row piece, that column
        // is counted again by the next piece.
        nextColInd--;
      }
    } while (!rowPieceReader.isLastRowPiece());
    
    // now we have all of the row pieces, remember the total number of columns
    this.numCols = nextColInd;
    this.length = length;

    // save all of the row pieces into an array to speed up access
    rowPieces = tmpRowPieces.toArray(new RowPieceReader[0]);

    // ensure that the first rowpiece has a header saying no prev,
    // and that the last rowpiece has a header saying no next.
    if (rowPieces[0].firstColumn_hasPrev()
        || rowPieces[rowPieces.length - 1].lastColumn_hasNext()) {
      // getMultiPieceColumn relies on these checks. Because of them, its backward walk never goes
      // below index 0 and its forward walk never goes past the last piece.
      throw new IOException("Bad Row piece header");
    }

    // Create a separate array of the first column indexes in order to avoid
    // calling a virtual function when doing a binary search.
    firstColInds = new int[rowPieces.length];
    for (int i = 0; i< rowPieces.length; i++) {
      firstColInds[i] = rowPieces[i].columnsBeforeThis;
    }
  }
  

  /**
   * Returns a read-only view of the column, or null if the index is beyond
   * the number of columns in this row.
   * 
   * @param globalColInd
   * @return
   * @throws IOException
   */
  public ByteBuffer getColumn(int globalColInd) throws IOException {
    ByteBuffer result;
    // An index at or past numCols returns null instead of throwing.
    if (globalColInd >= numCols) {
      result = null;
    }
    else {
      if (rowPieces.length == 1) {
        // fastpath - save a few operations
        result = makeReadOnly(rowPieces[0].getColumnForGlobalIndex(globalColInd));
      }
      else {
        // find the correct row piece by checking the first column for each
        // row piece against the global col ind;

        result = makeReadOnly(getCol_MultiRowPiece(globalColInd));
      }
    }
    return result;
  }


  private ByteBuffer getCol_MultiRowPiece(int globalColInd)
      throws IOException {
    ByteBuffer result;
    // An exact hit means the column is the first one of that piece. Otherwise the piece is the one
    // before the insertion point. Example: with {0,3,5}, index 4 gives -3, then insertion point 2,
    // then entry 1.
    int entry = Arrays.binarySearch(firstColInds, globalColInd);
    if (entry < 0) {
      entry = -entry - 1;
      // the exact entry was not found !
      // Returns:
      // index: of the search key, if it is contained in the array;
      // otherwise, (-(insertion point) - 1). The insertion point is
      // defined as the point at which the key would be inserted into
      // the array: the index of the first element greater than the
      // key, or a.length if all elements in the array are less than
      // the specified key. Note that this guarantees that the return
      // value will be >= 0 if and only if the key is found.
      entry -= 1;
    }
    RowPieceReader rowPieceReader = rowPieces[entry];

    // These tell whether this column's bytes continue into the previous or the next row piece.
    boolean hasPrev = rowPieceReader.hasPrevForGlobalIndex(globalColInd);
    boolean hasNext = rowPieceReader.hasNextForGlobalIndex(globalColInd);


    if (!hasPrev && !hasNext) {
      // fast path - no need to assemble the final column.
      result = rowPieceReader.getColumnForGlobalIndex(globalColInd);
    }
    else {
      // the column spans multiple row pieces. Assemble the final column.
      result = getMultiPieceColumn(globalColInd, entry, rowPieceReader, hasPrev, hasNext);
    }
    return result;
  }


  private ByteBuffer getMultiPieceColumn(int globalColInd, int entry,
      RowPieceReader rowPieceReader, boolean hasPrev, boolean hasNext)
      throws IOException {
    ByteBuffer result;

    ByteBuffer rv = rowPieceReader.getColumnForGlobalIndex(globalColInd);
    long len = DataPumpRowPiece.getColumnLength(rv);

    // rv contains the selected column, which may span more than one row piece

    final LinkedList<ByteBuffer> assembledPieces;
    assembledPieces = new LinkedList<ByteBuffer>();
    assembledPieces.add(rv);

    // Walk backwards, adding each part to the front so the parts stay in file order. Stop at the
    // first piece whose part does not continue from an earlier piece.
    if (hasPrev) {
      int cnt = entry;
      do {
        rowPieceReader = rowPieces[--cnt];
        rv = rowPieceReader.getColumnForGlobalIndex(globalColInd);
        assembledPieces.addFirst(rv);
        len += DataPumpRowPiece.getColumnLength(rv);
      } while (rowPieceReader.hasPrevForGlobalIndex(globalColInd));
    }
    // Walk forwards, adding each part to the end. Stop when a piece's part does not continue into
    // a later piece.
    if (hasNext) {
      int cnt = entry;
      do {
        rowPieceReader = rowPieces[++cnt];
        rv = rowPieceReader.getColumnForGlobalIndex(globalColInd);
        assembledPieces.addLast(rv);
        len += DataPumpRowPiece.getColumnLength(rv);
      } while (rowPieceReader.hasNextForGlobalIndex(globalColInd));
    }

    // now we have a list of column pieces. Copy them all into a buffer
    final int colLen;
    // The assembled column goes into a single byte[], so its total length must fit in an int.
    if (len > Integer.MAX_VALUE) {
      throw new RuntimeException(
          "Columns larger than Integer.MAX_VALUE are not supported");
    }
    else {
      colLen = (int) len;
    }
    byte[] buffer = new byte[colLen];
    int cnt = 0;
    // Null or zero-length parts are rejected rather than silently producing a shorter column.
    for (ByteBuffer bb : assembledPieces) {
      if (bb == null) {
        throw new RuntimeException("unexpected null column piece");
      }
      final int pl = DataPumpRowPiece.getColumnLength(bb);
      if (pl == 0) {
        throw new RuntimeException("unexpected empty column piece");
      }
      bb.get(buffer, cnt, pl);
      cnt += pl;
    }
    // This buffer is writable; getColumn makes it read-only before returning it.
    result = ByteBuffer.wrap(buffer);  // the array-backed version
    return result;
  }


  /**
   * Ensures that the ByteBuffer is readonly.
   * 
   * @param in
   * @return out
   * 
   */
  private static ByteBuffer makeReadOnly(ByteBuffer in) {
    ByteBuffer out;

    // Null passes through unchanged, and a buffer that is already read-only is returned as is.
    if (in == null || in.isReadOnly()) {
      out = in;
    }
    else {
      out = in.asReadOnlyBuffer();
    }
    return out;
  }


  public long getLength() {
    return length;
  }

  
}
