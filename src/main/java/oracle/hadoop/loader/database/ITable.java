package oracle.hadoop.loader.database;

import java.util.List;

/**
 * A table, as the dump file writers see it.
 */
public interface ITable
{
  /** @return all columns of the table, in the table's order */
  List<? extends IColumn> getColumns();
}
