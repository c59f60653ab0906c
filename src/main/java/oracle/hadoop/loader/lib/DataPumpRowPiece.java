package oracle.hadoop.loader.lib;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;

/**
 * The encoding of a row in a dump file. A row is written as one or more row pieces. A piece is
 * a flags byte, a column count byte, then per column a length and the value's bytes. The length
 * is one byte up to 0xFD; 0xFE is followed by a two-byte length; 0xFF is a null value, with no
 * bytes. A piece holds at most 255 columns, and a column at most 0xFFFF bytes: the slow encoder
 * splits a longer value across pieces, the last column of one piece going on as the first of the
 * next.
 */
public final class DataPumpRowPiece
{
  /** The first column of the piece goes on from the previous piece. */
  static final int FIRST_HAS_PREV = 0x01;
  /** The last column of the piece goes on in the next piece. */
  static final int LAST_HAS_NEXT = 0x02;
  /** The piece is the last of its row. */
  static final int LAST_PIECE = 0x04;

  static final int MAX_COLUMNS = 0xFF;
  static final int MAX_COLUMN_LEN = 0xFFFF;
  private static final int SHORT_LEN_LIMIT = 0xFE;
  private static final int NULL_LEN = 0xFF;

  private DataPumpRowPiece()
  {
  }

  /** Where a reader takes the bytes of the pieces from. */
  public interface ByteSource
  {
    void readFully(byte[] bytes, int offset, int length) throws IOException;
  }

  /**
   * Queues the pieces of a row whose values each fit one piece.
   * @param cols the column values; null is a null value
   * @param colCount how many of the columns to write
   * @throws IOException if a value is longer than a piece holds
   */
  public static void enqueueFastRowPiecesForRow(byte[][] cols, int colCount,
                                                Queue<RowPieceWriter> queue)
    throws IOException
  {
    RowPieceWriter piece = new RowPieceWriter(0);
    for (int i = 0; i < colCount; i++)
    {
      byte[] col = cols[i];
      if (col != null && col.length > MAX_COLUMN_LEN)
        throw new IOException("Column " + (i + 1) + " has " + col.length +
                              " bytes, more than a row piece holds");
      piece = piece.add(col, 0, col == null ? 0 : col.length, queue);
    }
    piece.enqueueLast(queue);
  }

  /**
   * Queues the pieces of a row, splitting a value longer than a piece holds across pieces.
   * @param cols the column values; null is a null value
   * @param colCount how many of the columns to write
   */
  public static void enqueueSlowRowPiecesForRow(byte[][] cols, int colCount,
                                                Queue<RowPieceWriter> queue)
  {
    RowPieceWriter piece = new RowPieceWriter(0);
    for (int i = 0; i < colCount; i++)
    {
      byte[] col = cols[i];
      int len = col == null ? 0 : col.length;
      int offset = 0;
      while (len - offset > MAX_COLUMN_LEN)
      {
        piece = piece.add(col, offset, MAX_COLUMN_LEN, queue);
        piece.flags |= LAST_HAS_NEXT;
        queue.add(piece);
        piece = new RowPieceWriter(FIRST_HAS_PREV);
        offset += MAX_COLUMN_LEN;
      }
      piece = piece.add(col, offset, len - offset, queue);
    }
    piece.enqueueLast(queue);
  }

  /**
   * Reads the next piece.
   * @param source where the piece's bytes come from
   * @param columnsBeforeThis the row's index of the piece's first column
   * @param refColDesc the columns whose values are kept
   */
  public static RowPieceReader getRowPieceReader(ByteSource source, int columnsBeforeThis,
                                                 RefColDesc refColDesc)
    throws IOException
  {
    return new RowPieceReader(source, columnsBeforeThis, refColDesc);
  }

  /** @return the number of bytes of a column value; 0 for null */
  public static int getColumnLength(ByteBuffer column)
  {
    return column == null ? 0 : column.remaining();
  }

  /**
   * A piece to be written.
   */
  public static class RowPieceWriter
  {
    private int flags;
    private int count = 0;
    private final byte[][] values = new byte[MAX_COLUMNS][];
    private final int[] offsets = new int[MAX_COLUMNS];
    private final int[] lengths = new int[MAX_COLUMNS];

    RowPieceWriter(int flags)
    {
      this.flags = flags;
    }

    /**
     * Adds a column; when this piece is full, it is queued and the column goes into a new one.
     * @return the piece that now takes columns
     */
    RowPieceWriter add(byte[] value, int offset, int length, Queue<RowPieceWriter> queue)
    {
      RowPieceWriter piece = this;
      if (count == MAX_COLUMNS)
      {
        queue.add(this);
        piece = new RowPieceWriter(0);
      }
      piece.values[piece.count] = value;
      piece.offsets[piece.count] = offset;
      piece.lengths[piece.count++] = length;
      return piece;
    }

    void enqueueLast(Queue<RowPieceWriter> queue)
    {
      flags |= LAST_PIECE;
      queue.add(this);
    }

    /** @return the number of bytes that write() writes */
    public long getLength()
    {
      long length = 2;
      for (int i = 0; i < count; i++)
      {
        if (values[i] == null)
          length += 1;
        else
          length += (lengths[i] < SHORT_LEN_LIMIT ? 1 : 3) + lengths[i];
      }
      return length;
    }

    public void write(DataOutput out)
      throws IOException
    {
      out.writeByte(flags);
      out.writeByte(count);
      for (int i = 0; i < count; i++)
      {
        if (values[i] == null)
        {
          out.writeByte(NULL_LEN);
          continue;
        }
        if (lengths[i] < SHORT_LEN_LIMIT)
          out.writeByte(lengths[i]);
        else
        {
          out.writeByte(SHORT_LEN_LIMIT);
          out.writeShort(lengths[i]);
        }
        out.write(values[i], offsets[i], lengths[i]);
      }
    }
  }

  /**
   * A piece that was read. It keeps the values of the referenced columns only.
   */
  public static class RowPieceReader
  {
    /** The row's index of this piece's first column. */
    public final int columnsBeforeThis;
    private final int flags;
    private final ByteBuffer[] values;
    private long length = 2;

    RowPieceReader(ByteSource source, int columnsBeforeThis, RefColDesc refColDesc)
      throws IOException
    {
      this.columnsBeforeThis = columnsBeforeThis;
      byte[] header = new byte[2];
      source.readFully(header, 0, 2);
      flags = header[0] & 0xFF;
      values = new ByteBuffer[header[1] & 0xFF];
      for (int i = 0; i < values.length; i++)
      {
        source.readFully(header, 0, 1);
        int len = header[0] & 0xFF;
        length += 1;
        if (len == NULL_LEN)
          continue;
        if (len == SHORT_LEN_LIMIT)
        {
          source.readFully(header, 0, 2);
          len = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
          length += 2;
        }
        byte[] value = new byte[len];
        source.readFully(value, 0, len);
        length += len;
        if (refColDesc.isReferencedColumn(columnsBeforeThis + i))
          values[i] = ByteBuffer.wrap(value);
      }
    }

    /** @return the number of bytes the piece took */
    public long getLength()
    {
      return length;
    }

    public int getColumnCount()
    {
      return values.length;
    }

    public boolean lastColumn_hasNext()
    {
      return (flags & LAST_HAS_NEXT) != 0;
    }

    public boolean firstColumn_hasPrev()
    {
      return (flags & FIRST_HAS_PREV) != 0;
    }

    public boolean isLastRowPiece()
    {
      return (flags & LAST_PIECE) != 0;
    }

    /**
     * @return this piece's part of the column's value, or null for a null value or a column not
     * referenced
     */
    public ByteBuffer getColumnForGlobalIndex(int globalColInd)
    {
      ByteBuffer value = values[globalColInd - columnsBeforeThis];
      return value == null ? null : value.duplicate();
    }

    public boolean hasPrevForGlobalIndex(int globalColInd)
    {
      return globalColInd == columnsBeforeThis && firstColumn_hasPrev();
    }

    public boolean hasNextForGlobalIndex(int globalColInd)
    {
      return globalColInd == columnsBeforeThis + values.length - 1 && lastColumn_hasNext();
    }
  }
}
