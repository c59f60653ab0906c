package oracle.hadoop.loader.database;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;

/**
 * Makes the DBColumn that converts the values of a column of a given type.
 */
public class DBColumnFactory
{
  /**
   * @param dbCtx the zones and settings of the conversion
   * @param column the column of the table
   * @return the DBColumn for the column's type
   * @throws OraLoaderException if no DBColumn converts values of the column's type
   */
  public static DBColumn createColumn(DBContext dbCtx, IColumn column) throws OraLoaderException
  {
    switch (column.getType())
    {
    case TIMESTAMP:
      return new TimestampColumn(dbCtx, column);
    case TIMESTAMPTZ:
      return new TimestampTZColumn(dbCtx, column);
    case TIMESTAMPLTZ:
      return new TimestampLTZColumn(dbCtx, column);
    default:
      throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                   OraLoaderMessage.MSG.COL_TYPE_NOT_SUPPORTED,
                                   column.getName(), column.getType());
    }
  }
}
