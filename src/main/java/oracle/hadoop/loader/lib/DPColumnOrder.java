package oracle.hadoop.loader.lib;

import java.util.Arrays;
import java.util.List;

import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.database.ITable;

/**
 * The order of a table's columns in a dump file: the columns that are not LOBs first, then the
 * LOB columns, each group in the table's order.
 */
public class DPColumnOrder
{
  /** For each column of the table, its index in the dump file. */
  private final int[] dataColumnIndex;
  private final boolean identity;

  private DPColumnOrder(int[] dataColumnIndex)
  {
    this.dataColumnIndex = dataColumnIndex;
    boolean identity = true;
    for (int i = 0; i < dataColumnIndex.length; i++)
      identity &= dataColumnIndex[i] == i;
    this.identity = identity;
  }

  public static DPColumnOrder getInstance(ITable table)
  {
    List<? extends IColumn> columns = table.getColumns();
    int[] dataColumnIndex = new int[columns.size()];
    int next = 0;
    for (boolean lobs : new boolean[] { false, true })
    {
      for (int i = 0; i < dataColumnIndex.length; i++)
      {
        if (columns.get(i).isLobType() == lobs)
          dataColumnIndex[i] = next++;
      }
    }
    return new DPColumnOrder(dataColumnIndex);
  }

  /** @return whether every column keeps its index */
  public boolean isIdentity()
  {
    return identity;
  }

  /** @return the index in the dump file of the table's column at index i */
  public int getDataColumnIndex(int i)
  {
    return dataColumnIndex[i];
  }

  @Override
  public String toString()
  {
    return "DPColumnOrder " + Arrays.toString(dataColumnIndex);
  }
}
