package oracle.hadoop.loader.database;

import oracle.hadoop.loader.metadata.Enums;

/**
 * A column of a table, as the column values and the dump file writers see it.
 */
public interface IColumn
{
  /** @return the name of the column */
  String getName();

  /** @return the type of the column */
  Enums.COL_TYPE getType();

  /** @return the scale of the column: the digits of the fraction of a second for timestamps */
  int getScale();

  /** @return whether the column is a CLOB or a BLOB */
  boolean isLobType();
}
