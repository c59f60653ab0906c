/*
 * Stand-in for the database maker's oracle.sql.CharacterSet, which can't be had here: a few of the
 * database's character set ids mapped to Java charsets.
 */
package oracle.sql;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A database character set, known by its numeric id.
 */
public class CharacterSet
{
  private static final Map<Integer, Charset> CHARSETS = Map.of(
    1, StandardCharsets.US_ASCII,             // US7ASCII
    31, StandardCharsets.ISO_8859_1,          // WE8ISO8859P1
    178, Charset.forName("windows-1252"),     // WE8MSWIN1252
    871, StandardCharsets.UTF_8,              // UTF8
    873, StandardCharsets.UTF_8,              // AL32UTF8
    2000, StandardCharsets.UTF_16BE);         // AL16UTF16

  private final int m_id;
  private final Charset m_charset;

  private CharacterSet(int id, Charset charset)
  {
    m_id = id;
    m_charset = charset;
  }

  /**
   * @param id the database's character set id
   * @return the character set
   * @throws IllegalArgumentException for an id this stand-in does not know
   */
  public static CharacterSet make(int id)
  {
    Charset charset = CHARSETS.get(id);
    if (charset == null)
      throw new IllegalArgumentException("Unsupported character set id " + id);
    return new CharacterSet(id, charset);
  }

  public int getOracleId()
  {
    return m_id;
  }

  /** @return the text in this character set; characters it lacks become its replacement */
  public byte[] convertWithReplacement(String text)
  {
    return text.getBytes(m_charset);
  }

  /** @return the text that the bytes hold in this character set */
  public String toString(byte[] bytes, int offset, int length)
  {
    return new String(bytes, offset, length, m_charset);
  }
}
