package oracle.hadoop.loader.utils;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * The configuration properties of the loader, and the methods that read and set them in a
 * Hadoop Configuration.
 */
public class OraLoaderConf
{
  /** The prefix of the names of the loader's own properties. */
  public static final String PROPERTY_PREFIX = "oracle.hadoop.loader.";

  private static final String MASK = "********";

  /** The properties; toString() gives the name of a property. */
  public static enum PROPERTY
  {
    /** Hadoop's input format class of the job. */
    INPUT_FORMAT_CLASS("mapreduce.job.inputformat.class", null),
    /** Hadoop's output format class of the job. */
    OUTPUT_FORMAT_CLASS("mapreduce.job.outputformat.class", null),
    /** The target table: SCHEMA.TABLE, or TABLE in the schema of the connection's user. */
    LOADER_MAP_TARGET_TABLE(PROPERTY_PREFIX + "loaderMap.targetTable", null),
    /** The comma separated names of the columns to load; all columns when not set. */
    LOADER_MAP_COLUMN_NAMES(PROPERTY_PREFIX + "loaderMap.columnNames", null),
    /** The path of the target table's metadata file. */
    TABLE_METADATA_FILE(PROPERTY_PREFIX + "tableMetadataFile", null),
    /** The time zone of the session: a region or an offset; the JVM's zone when not set. */
    SESSION_TIME_ZONE(PROPERTY_PREFIX + "sessionTimeZone", null),
    /** Whether leading and trailing whitespace of text input values is ignored. */
    TRIM_INPUT(PROPERTY_PREFIX + "input.trimInput", "true"),
    /** The JDBC URL of the database. */
    CONNECTION_URL(PROPERTY_PREFIX + "connection.url", null),
    /** The database user. */
    CONNECTION_USER(PROPERTY_PREFIX + "connection.user", null),
    /** The password of the database user. */
    CONNECTION_PASSWORD(PROPERTY_PREFIX + "connection.password", null),
    /** The number of rows sent to the database in one batch. */
    CONNECTION_DEFAULT_EXECUTE_BATCH(PROPERTY_PREFIX + "connection.defaultExecuteBatch", null),
    /** Whether the rows are loaded partition by partition. */
    LOAD_BY_PARTITION(PROPERTY_PREFIX + "loadByPartition", "false");

    private final String m_name;
    private final String m_default;

    PROPERTY(String name, String defaultValue)
    {
      m_name = name;
      m_default = defaultValue;
    }

    @Override
    public String toString()
    {
      return m_name;
    }
  }

  /**
   * The setting that names the input field of a column of the loader map.
   * @param column the column name
   * @return the property name
   */
  public static String getLoaderMapFieldProperty(String column)
  {
    return PROPERTY_PREFIX + "loaderMap." + column + ".field";
  }

  /** @return the schema of the target table, or "" when the target table names none */
  public static String getLoaderMapSchema(Configuration conf)
  {
    String target = conf.get(PROPERTY.LOADER_MAP_TARGET_TABLE.toString(), "").trim();
    int dot = target.indexOf('.');
    return (dot < 0) ? "" : target.substring(0, dot);
  }

  /** @return the name of the target table without its schema */
  public static String getLoaderMapTable(Configuration conf)
  {
    String target = conf.get(PROPERTY.LOADER_MAP_TARGET_TABLE.toString(), "").trim();
    return target.substring(target.indexOf('.') + 1);
  }

  /**
   * @return the comma separated input fields that feed the loader map's
   * columns (a column's field defaults to the column's own name), or null
   * when no column names are set and every field may be used
   */
  public static String getReferencedFields(Configuration conf)
  {
    String[] columns = conf.getTrimmedStrings(PROPERTY.LOADER_MAP_COLUMN_NAMES.toString());
    if (columns.length == 0)
      return null;
    StringBuilder fields = new StringBuilder();
    for (String column : columns)
    {
      if (fields.length() > 0)
        fields.append(',');
      fields.append(conf.get(getLoaderMapFieldProperty(column), column));
    }
    return fields.toString();
  }

  /** @return the class name of the job's output format */
  public static String getOutputFormatClassName(Configuration conf)
  {
    return conf.get(PROPERTY.OUTPUT_FORMAT_CLASS.toString());
  }

  /** Turns speculative execution of map tasks on or off. */
  public static void setMapSpeculativeExecution(Configuration conf, boolean value)
  {
    conf.setBoolean("mapreduce.map.speculative", value);
  }

  /** Turns speculative execution of reduce tasks on or off. */
  public static void setReduceSpeculativeExecution(Configuration conf, boolean value)
  {
    conf.setBoolean("mapreduce.reduce.speculative", value);
  }

  /** @return the default of the load by partition property */
  public static boolean getLoadByPartitionDefaultVal()
  {
    return Boolean.parseBoolean(PROPERTY.LOAD_BY_PARTITION.m_default);
  }

  /** @return whether the rows are loaded partition by partition */
  public static boolean getLoadByPartition(Configuration conf)
  {
    return conf.getBoolean(PROPERTY.LOAD_BY_PARTITION.toString(),
                           getLoadByPartitionDefaultVal());
  }

  /**
   * @param defaultValue the batch size when the property is not set
   * @return the number of rows sent to the database in one batch
   */
  public static int getDefaultBatchSize(Configuration conf, int defaultValue)
  {
    return conf.getInt(PROPERTY.CONNECTION_DEFAULT_EXECUTE_BATCH.toString(), defaultValue);
  }

  /**
   * Collects the loader's properties, those whose names start with the
   * loader's prefix.
   * @param conf the configuration to read
   * @param properties receives the names and values
   * @param readJobConfOnly true for the properties set in conf only; false
   * to add the default values of the properties that conf does not set
   * @param maskPasswords true to hide the values of password properties
   */
  public static void getOLHProperties(Configuration conf, Map<String, String> properties,
                                      boolean readJobConfOnly, boolean maskPasswords)
  {
    for (Map.Entry<String, String> entry : conf)
    {
      String name = entry.getKey();
      if (name.startsWith(PROPERTY_PREFIX))
      {
        boolean hide = maskPasswords && name.toLowerCase().contains("password");
        properties.put(name, hide ? MASK : entry.getValue());
      }
    }
    if (!readJobConfOnly)
    {
      for (PROPERTY p : PROPERTY.values())
      {
        if (p.m_default != null && p.m_name.startsWith(PROPERTY_PREFIX))
          properties.putIfAbsent(p.m_name, p.m_default);
      }
    }
  }
}
