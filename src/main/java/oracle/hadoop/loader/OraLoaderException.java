package oracle.hadoop.loader;

import oracle.hadoop.loader.messages.OraLoaderMessage;

/**
 * The checked exception of the loader. It carries an error code that tells the kind of failure,
 * and a message built from one of the loader's message texts and its arguments.
 */
public class OraLoaderException extends Exception
{
  private static final long serialVersionUID = 1L;

  /** The kind of failure. */
  public static enum CODE
  {
    /** a configuration or command line error */
    CONFIG,
    /** an input value that could not be parsed */
    PARSE_ERROR,
    /** an input value of a type the column cannot take */
    PARSE_ERROR_UNSUPPORTED_TYPE,
    /** an error of the database */
    SQL_ERROR,
    /** a record whose partition key no partition of the table holds */
    PART_KEY_NOT_FOUND,
    /** a record whose interval partition would be past the most partitions of a table */
    PART_MAX_PARTITION_EXCEEDED
  }

  private final CODE m_code;

  /**
   * @param code the kind of failure
   * @param msg the message text
   * @param args the arguments of the message text
   */
  public OraLoaderException(CODE code, OraLoaderMessage.MSG msg, Object... args)
  {
    super(OraLoaderMessage.getString(msg, args));
    m_code = code;
  }

  /** @return the kind of failure */
  public CODE getCode()
  {
    return m_code;
  }
}
