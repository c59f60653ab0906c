/*
 * Writes a plain text document to a PrintStream, fitting titles and tables to a fixed width of 120
 * characters. Sections, paragraphs and lists are printed at once. A table keeps its columns, their
 * computed widths and the unprinted row between calls, so startTable must come before
 * addTableItem, addTableHLine and endTable. Each row is printed when its last item arrives, or
 * earlier when a line or the end of the table flushes a partial row, and each item is word-wrapped
 * to its column, so one row may take several lines.
 */
package oracle.hadoop.utils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A DocumentWriter that writes plain text: section titles underlined, list items indented, and
 * tables in fixed-width columns whose items wrap within their column.
 */
public class TextDocumentWriter implements DocumentWriter
{
  private static final int TABLE_WIDTH = 120;
  private static final String INDENT = "  ";

  private final PrintStream m_out;
  /**
   * Set by startTable and cleared by endTable; the items of a row are matched to these columns by
   * position.
   */
  private ColumnInfo[] m_columns = null;
  private int[] m_widths = null;
  /**
   * Items not yet printed; the column titles of startTable and the items of addTableItem both go
   * through it, and writeRow empties it.
   */
  private final List<CharSequence> m_row = new ArrayList<CharSequence>();

  /**
   * @param out the stream to write to; close() closes it
   */
  public TextDocumentWriter(PrintStream out)
  {
    m_out = out;
  }

  /** @return the width of a table in characters */
  public int getTableWidth()
  {
    return TABLE_WIDTH;
  }

  @Override
  public void writeVerbatim(CharSequence text)
  {
    m_out.print(text);
  }

  @Override
  public void startSection(CharSequence title, int level)
  {
    startSection(title, level, ALIGNMENT.LEFT);
  }

  @Override
  public void startSection(CharSequence title, int level, ALIGNMENT alignment)
  {
    String text = title.toString();
    // The underline is as long as the title and aligned the same way, so it sits under the title;
    // level 1 or lower uses '=', deeper levels '-'.
    String underline = repeat(level <= 1 ? '=' : '-', text.length());
    m_out.println();
    // stripTrailing drops the blanks that left or center alignment pads on the right.
    m_out.println(align(text, TABLE_WIDTH, alignment).stripTrailing());
    m_out.println(align(underline, TABLE_WIDTH, alignment).stripTrailing());
    m_out.println();
  }

  @Override
  public void writeParagraph(CharSequence text)
  {
    m_out.println(text);
    m_out.println();
  }

  @Override
  public void startList()
  {
  }

  @Override
  public void addListItem(CharSequence item)
  {
    m_out.println(INDENT + item);
  }

  @Override
  public void addListItem(CharSequence key, CharSequence value)
  {
    m_out.println(INDENT + key + ": " + value);
  }

  @Override
  public void endList()
  {
    m_out.println();
  }

  @Override
  public void startTable(ColumnInfo[] columns)
  {
    m_columns = columns;
    m_widths = new int[columns.length];
    // The widths are relative: they share the table width less one blank between columns.
    float total = 0;
    for (ColumnInfo column : columns)
      total += column.width;
    // With column widths 1, 1 and 2 the total is 4 and 118 characters are available, giving 29, 29
    // and 59; truncation can leave the sum below the available width.
    int available = TABLE_WIDTH - (columns.length - 1);
    for (int i = 0; i < columns.length; i++)
      m_widths[i] = Math.max(1, (int) (columns[i].width * available / total));
    for (ColumnInfo column : columns)
      m_row.add(column.title);
    writeRow();
    addTableHLine();
  }

  @Override
  public void addTableItem(CharSequence item)
  {
    m_row.add(item);
    // Only a full row is printed here; a partial row waits for addTableHLine or endTable.
    if (m_row.size() == m_columns.length)
      writeRow();
  }

  @Override
  public void addTableHLine()
  {
    // A pending partial row is printed first, so the line comes after it.
    writeRow();
    // The line spans the columns plus one blank between each pair: for widths 29, 29 and 59 it is
    // 119 characters.
    int width = m_widths.length - 1;
    for (int w : m_widths)
      width += w;
    m_out.println(repeat('-', width));
  }

  @Override
  public void endTable()
  {
    writeRow();
    m_out.println();
    m_columns = null;
    m_widths = null;
  }

  @Override
  public void close()
  {
    m_out.flush();
    m_out.close();
  }

  /** Writes the items of the current row, if any, each wrapped within its column. */
  private void writeRow()
  {
    // Lets callers flush at any time; an empty buffer prints nothing.
    if (m_row.isEmpty())
      return;
    List<List<String>> cells = new ArrayList<List<String>>(m_row.size());
    int lines = 0;
    for (int i = 0; i < m_row.size(); i++)
    {
      // A partial row has fewer cells than there are columns, and only those cells are printed.
      List<String> cell = wrap(String.valueOf(m_row.get(i)), m_widths[i]);
      cells.add(cell);
      lines = Math.max(lines, cell.size());
    }
    for (int line = 0; line < lines; line++)
    {
      StringBuilder sb = new StringBuilder(TABLE_WIDTH);
      for (int i = 0; i < cells.size(); i++)
      {
        List<String> cell = cells.get(i);
        if (i > 0)
          sb.append(' ');
        // A cell with fewer lines than the tallest one gets blanks, so the columns after it stay
        // in place.
        sb.append(align(line < cell.size() ? cell.get(line) : "", m_widths[i],
                        m_columns[i].alignment));
      }
      m_out.println(sb.toString().stripTrailing());
    }
    m_row.clear();
  }

  /** Breaks text into lines of at most width characters, at blanks where it can. */
  private static List<String> wrap(String text, int width)
  {
    List<String> lines = new ArrayList<String>();
    StringBuilder line = new StringBuilder();
    // Empty or blank text yields one empty word and so one empty line.
    for (String word : text.trim().split("\\s+"))
    {
      if (line.length() > 0 && line.length() + 1 + word.length() > width)
      {
        lines.add(line.toString());
        line.setLength(0);
      }
      // A word longer than the column is cut into pieces of the column width: "abcdefgh" at width
      // 3 gives the lines "abc" and "def" and leaves "gh" to start the next line.
      while (word.length() > width)
      {
        lines.add(word.substring(0, width));
        word = word.substring(width);
      }
      if (line.length() > 0)
        line.append(' ');
      line.append(word);
    }
    lines.add(line.toString());
    return lines;
  }

  private static String align(String text, int width, ALIGNMENT alignment)
  {
    int pad = Math.max(0, width - text.length());
    // Center puts the odd blank on the right: a pad of 5 gives 2 blanks on the left and 3 on the
    // right. Text longer than the width gets no padding.
    int left = (alignment == ALIGNMENT.RIGHT) ? pad
             : (alignment == ALIGNMENT.CENTER) ? pad / 2 : 0;
    return repeat(' ', left) + text + repeat(' ', pad - left);
  }

  private static String repeat(char c, int count)
  {
    return String.valueOf(c).repeat(count);
  }
}
