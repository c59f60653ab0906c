package oracle.hadoop.loader.messages;

/**
 * The message texts of the loader. Each text has placeholders for its arguments.
 */
public class OraLoaderMessage
{
  /** The messages, each with its text. */
  public static enum MSG
  {
    GENERIC_ERROR_INVALID_ARG("Invalid or missing argument: %s"),
    PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2("%s does not support input of type %s"),
    PARSE_ERROR_INVALID_NANOS("Invalid fraction of a second (nanoseconds): %s"),
    PARSE_ERROR_INVALID_TZ_OFFSET("Invalid time zone offset: %s"),
    PARSE_ERROR_INVALID_TZ_REGION("Invalid time zone region: %s"),
    PARSE_ERROR_INVALID_DATETIME("Not a date and time of the form yyyy-mm-dd hh:mm:ss[.fffffffff]: %s"),
    PARSE_ERROR_INPUT_FIELD("Input field %s of column %s could not be read: %s"),
    PARSE_ERROR_FIELD_VALUE("Cannot convert value \"%s\" of input field %s into column %s: %s"),
    COL_TYPE_NOT_SUPPORTED("Column %s has type %s, which cannot be loaded"),
    TABLE_METADATA_INVALID("Cannot read the table metadata file %s: %s"),
    COLUMN_NOT_IN_TABLE("Column %s is not a column of table %s"),
    INTERNAL_ERROR("Internal error: %s"),
    SQL_ERROR("Database error: %s"),
    OLH_CONFIG_INVALID_PROPERTY("Invalid or missing value of configuration property %s"),
    HIVE_TABLE_TYPE_NOT_SUPPORTED("Hive table type not supported: %s"),
    HIVE_COL_TYPE_NOT_SUPPORTED("Hive column type not supported: %s"),
    LOADER_MAP_NOT_FOUND("The loader map file %s does not exist"),
    LOADER_MAP_NOT_XML("The loader map file %s is not XML: %s"),
    LOADER_MAP_NO_TABLE("The loader map file %s names no target table"),
    PART_NOT_SUPPORTED("Cannot load table %s by partition: %s"),
    PART_KEY_NOT_FOUND("No partition of table %s holds the partition key (%s)"),
    PART_MAX_PARTITION_EXCEEDED("The partition key (%s) falls in interval partition %d of " +
                                "table %s, past the most partitions of a table, %d");

    private final String m_text;

    MSG(String text)
    {
      m_text = text;
    }
  }

  /**
   * Returns the text of a message with its arguments filled in.
   * @param msg the message
   * @param args the arguments, one per placeholder
   * @return the message text
   */
  public static String getString(MSG msg, Object... args)
  {
    return String.format(msg.m_text, args);
  }
}
