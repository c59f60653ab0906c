package oracle.hadoop.utils;

/**
 * Writes a document made of sections, paragraphs, lists and tables, such as the job report and
 * the task logs of the loader.
 */
public interface DocumentWriter extends AutoCloseable
{
  /** The alignment of a title or of the items of a table column. */
  public static enum ALIGNMENT
  {
    LEFT, RIGHT, CENTER
  }

  /** Describes a table column: its title, relative width and alignment. */
  public static class ColumnInfo
  {
    public final CharSequence title;
    public final float width;
    public final ALIGNMENT alignment;

    /**
     * @param title the title of the column
     * @param width the width of the column, relative to the widths of the
     * other columns of the table
     * @param alignment the alignment of the column's title and items
     */
    public ColumnInfo(CharSequence title, float width, ALIGNMENT alignment)
    {
      this.title = title;
      this.width = width;
      this.alignment = alignment;
    }
  }

  /** Writes text as it is. */
  void writeVerbatim(CharSequence text);

  /**
   * Starts a section with a title.
   * @param title the title
   * @param level 1 for a top level section, 2 for a section within it, and so on
   */
  void startSection(CharSequence title, int level);

  /** Starts a section with a title aligned as given. */
  void startSection(CharSequence title, int level, ALIGNMENT alignment);

  /** Writes a paragraph. */
  void writeParagraph(CharSequence text);

  /** Starts a list. */
  void startList();

  /** Adds an item to the current list. */
  void addListItem(CharSequence item);

  /** Adds a key and its value to the current list. */
  void addListItem(CharSequence key, CharSequence value);

  /** Ends the current list. */
  void endList();

  /** Starts a table with the given columns and writes their titles. */
  void startTable(ColumnInfo[] columns);

  /** Adds the next item of the current table; items fill the rows column by column. */
  void addTableItem(CharSequence item);

  /** Adds a horizontal line to the current table. */
  void addTableHLine();

  /** Ends the current table. */
  void endTable();

  /** Closes the document and its output. */
  @Override
  void close();
}
