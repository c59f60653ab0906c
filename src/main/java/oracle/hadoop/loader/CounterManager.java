package oracle.hadoop.loader;

/**
 * The Hadoop counters of the loader, in their groups. Counters are found in a job by their
 * group's display name and their own display name.
 */
public class CounterManager
{
  /** The counter groups. */
  public static enum GROUP
  {
    /** errors of the map phase, while input records are read and parsed */
    INPUT_ERROR("Input Errors"),
    /** errors of the output phase, while rows are written to the database */
    OUTPUT_ERROR("Output Errors");

    private final String m_displayName;

    GROUP(String displayName)
    {
      m_displayName = displayName;
    }

    /** @return the name of the group in the job's counters */
    public String getDisplayName()
    {
      return m_displayName;
    }
  }

  /** The counters. */
  public static enum COUNTER
  {
    PARSE_ERROR(GROUP.INPUT_ERROR, "Parse errors"),
    PART_KEY_NOT_FOUND(GROUP.INPUT_ERROR, "Partition key not found"),
    PART_MAX_PARTITION_EXCEEDED(GROUP.INPUT_ERROR, "Maximum number of partitions exceeded"),
    PART_ERROR(GROUP.INPUT_ERROR, "Partitioning errors"),
    SKIPPED_RECORDS(GROUP.INPUT_ERROR, "Skipped records"),
    REJECTED_RECORDS(GROUP.OUTPUT_ERROR, "Rejected records"),
    REJECTED_RECORDS_ESTIMATE(GROUP.OUTPUT_ERROR, "Rejected records (estimate)"),
    DBOF_ROWS_REJECTED(GROUP.OUTPUT_ERROR, "Rows rejected by the database"),
    DBOF_ROWS_IN_QUESTION(GROUP.OUTPUT_ERROR, "Rows of failed batches");

    private final GROUP m_group;
    private final String m_displayName;

    COUNTER(GROUP group, String displayName)
    {
      m_group = group;
      m_displayName = displayName;
    }

    /** @return the name of the counter in its group */
    public String getDisplayName()
    {
      return m_displayName;
    }

    /** @return the display name of the counter's group */
    public String getGroupDisplayName()
    {
      return m_group.getDisplayName();
    }
  }
}
