package oracle.hadoop.loader.utils;

/**
 * An option of a command line, as CmdLineParser takes it: its name, dash included, and whether
 * it is required.
 */
public class CmdLineOption
{
  private final String name;
  private final boolean required;

  /**
   * @param name the option as it is written on the command line, such as "-conf"
   * @param required true if the command line must give the option a value
   */
  public CmdLineOption(final String name, final boolean required)
  {
    this.name = name;
    this.required = required;
  }

  /** @return the name of the option */
  public String getName()
  {
    return name;
  }

  /** @return true if the option is required */
  public boolean isRequired()
  {
    return required;
  }
}
