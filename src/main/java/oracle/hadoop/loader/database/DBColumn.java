package oracle.hadoop.loader.database;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;

/**
 * The value of one column of the row being loaded, held as the database's bytes. A subclass per
 * column type parses an input field into the bytes and formats them back as text.
 */
public abstract class DBColumn implements Comparable<DBColumn>
{
  /** The value in the database's byte layout; null is the SQL NULL. */
  protected byte[] value = null;

  /** The zones and settings of the conversion. */
  protected final DBContext dbContext;

  /** The column of the table. */
  protected final IColumn column;

  protected DBColumn(DBContext dbCtx, IColumn column)
  {
    this.dbContext = dbCtx;
    this.column = column;
  }

  /**
   * Sets the value from an input field.
   * @throws OraLoaderException if the field's value can't be converted
   */
  abstract void parse(InputField input) throws OraLoaderException;

  /** @return the value as text; "" for null */
  abstract String getStringValue();

  /** @return the value as the JDBC driver's value object, or null */
  abstract Object getDatumValue();

  /**
   * Sets the value from an input field.
   * @throws OraLoaderException if the field's value can't be converted
   */
  public final void setValue(InputField input) throws OraLoaderException
  {
    parse(input);
  }

  /** @return the value in the database's byte layout; null for NULL */
  public final byte[] getBytes()
  {
    return value;
  }

  /** Sets the value in the database's byte layout; null for NULL. */
  public final void setBytes(byte[] bytes)
  {
    value = bytes;
  }

  /** @return the value as the JDBC driver's value object, or null */
  public final Object getDatum()
  {
    return getDatumValue();
  }

  /** @return the value as text; "" for null */
  @Override
  public String toString()
  {
    return getStringValue();
  }

  /**
   * @return the value as a Timestamp, or null
   * @throws SQLException if the column's values are not timestamps
   */
  Timestamp getTimestampValue() throws SQLException
  {
    throw new SQLException(getClass().getSimpleName() + " has no Timestamp value");
  }

  /** @return whether the value is null */
  boolean isNull()
  {
    return null == value;
  }

  /** @return whether leading and trailing whitespace of text input is ignored */
  boolean trimInput()
  {
    return dbContext.trimInput;
  }

  /**
   * Finds the part of the input without leading and trailing whitespace.
   * @param input the input
   * @param pos receives the start and the end of the part
   * @return pos
   */
  static int[] trimWhitespace(CharSequence input, int[] pos)
  {
    int start = 0;
    int end = input.length();
    while (start < end && Character.isWhitespace(input.charAt(start)))
      start++;
    while (end > start && Character.isWhitespace(input.charAt(end - 1)))
      end--;
    pos[0] = start;
    pos[1] = end;
    return pos;
  }

  /**
   * Fails for an input field that could not be read.
   * @throws OraLoaderException always
   */
  void handleError(InputField input) throws OraLoaderException
  {
    throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                 OraLoaderMessage.MSG.PARSE_ERROR_INPUT_FIELD,
                                 input.getName(), column.getName(), input.getValue());
  }

  /**
   * Fails with a message that tells the field, its value, the column and the cause.
   * @throws OraLoaderException always
   */
  void handleException(InputField input, Exception e) throws OraLoaderException
  {
    value = null;
    if (input.getType() == InputField.TYPE.ERROR && e instanceof OraLoaderException)
      throw (OraLoaderException)e;

    OraLoaderException.CODE code = (e instanceof OraLoaderException)
      ? ((OraLoaderException)e).getCode() : OraLoaderException.CODE.PARSE_ERROR;
    OraLoaderException x =
      new OraLoaderException(code, OraLoaderMessage.MSG.PARSE_ERROR_FIELD_VALUE,
                             input.getValue(), input.getName(), column.getName(), e.getMessage());
    x.initCause(e);
    throw x;
  }

  /** @return a copy of the bytes */
  static byte[] copyBytes(byte[] bytes)
  {
    return Arrays.copyOf(bytes, bytes.length);
  }

  /**
   * Compares the bytes of the values, unsigned, null first.
   */
  @Override
  public int compareTo(DBColumn o)
  {
    if (null == value || null == o.value)
      return (null == value ? 0 : 1) - (null == o.value ? 0 : 1);
    return Arrays.compareUnsigned(value, o.value);
  }
}
