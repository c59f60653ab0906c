package oracle.hadoop.loader.database;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.hadoop.io.Text;

/**
 * One input value on its way into a column: the field's name and its value, with the kind of the
 * value. A field that could not be read is an error field, which carries the reason.
 */
public class InputField
{
  /** The kinds of input value. */
  public static enum TYPE
  {
    /** a java.sql.Timestamp */
    TIMESTAMP,
    /** a java.util.Date or a java.sql.Date */
    DATE,
    /** a Hadoop Text */
    TEXT,
    /** a String or another CharSequence */
    STRING,
    /** no value */
    NULL,
    /** a field that could not be read */
    ERROR,
    /** any other value */
    OTHER
  }

  private final String name;
  private final Object value;
  private final TYPE type;

  /**
   * @param name the name of the input field
   * @param value the value, or null
   */
  public InputField(String name, Object value)
  {
    this(name, value, typeOf(value));
  }

  private InputField(String name, Object value, TYPE type)
  {
    this.name = name;
    this.value = value;
    this.type = type;
  }

  /**
   * @param name the name of the input field
   * @param reason why the field could not be read
   * @return an error field
   */
  public static InputField error(String name, String reason)
  {
    return new InputField(name, reason, TYPE.ERROR);
  }

  private static TYPE typeOf(Object value)
  {
    if (null == value)
      return TYPE.NULL;
    if (value instanceof Timestamp)
      return TYPE.TIMESTAMP;
    if (value instanceof Date)
      return TYPE.DATE;
    if (value instanceof Text)
      return TYPE.TEXT;
    if (value instanceof CharSequence)
      return TYPE.STRING;
    return TYPE.OTHER;
  }

  /** @return the kind of the value */
  public TYPE getType()
  {
    return type;
  }

  /** @return the name of the input field */
  public String getName()
  {
    return name;
  }

  /** @return the value; for an error field, the reason */
  public Object getValue()
  {
    return value;
  }

  /** @return the value of a TIMESTAMP field */
  public Timestamp getTimestamp()
  {
    return (Timestamp)value;
  }

  /** @return the value of a DATE field */
  public Date getDate()
  {
    return (Date)value;
  }

  /** @return the value of a TEXT field */
  public Text getText()
  {
    return (Text)value;
  }

  /** @return the value of a STRING field */
  public String getString()
  {
    return value.toString();
  }
}
