package oracle.hadoop.loader.utils;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;

/**
 * Command Line parser.
 */
public class CmdLineParser
{
  private ArrayList<CmdLineOption> optionsList = new ArrayList<CmdLineOption>();
  private HashMap<String, String> cmdArgsMap = new HashMap<String, String>();

  public CmdLineParser()
  {
    super();
  }

  /**
   * Adds an option to this parser.
   */
  public void addOption(final CmdLineOption option)
  {
    this.optionsList.add(option);
  }

  /**
   * Parses the arguments passed into the main method and maps the option name
   * to it's value. Values following an option are concatenated.
   * @param args command line arguments
   * @param checkRequired true to check the required options after parsing
   * @throws OraLoaderException if there are no arguments or a required
   * option is missing
   */
  public void parse(final String[] args, final boolean checkRequired)
    throws OraLoaderException
  {
    if(args.length == 0)
    {
      throw new
        OraLoaderException(OraLoaderException.CODE.CONFIG,
                           OraLoaderMessage.MSG.GENERIC_ERROR_INVALID_ARG, "");
    }
    StringBuilder sb = new StringBuilder();
    String key = null;
    // Tokens starting with "-" open a new option, and the dash stays in the key. The tokens that
    // follow are joined with no separator, so {"-a","x","y","-b"} maps "-a" to "xy" and "-b" to
    // "". Tokens before the first option are dropped, and a repeated option keeps its last value.
    for(int i=0; i<args.length; i++)
    {
      if (args[i].startsWith("-"))
      {
        if (key != null)
        {
          this.cmdArgsMap.put(key, sb.toString());
          sb.setLength(0); // reset the StringBuilder
        }
        key = args[i];
        sb.setLength(0); // reset the StringBuilder
      }
      else
      {
        sb.append(args[i]);
      }
    }
    // The loop saves an option only when a later option starts, so the last option is stored here.
    if (key != null)
      this.cmdArgsMap.put(key, sb.toString());
    if (checkRequired)
      this.checkRequiredOptions();
  }

  /**
   * This reports instead of throwing, and it checks presence only. A required option given with an
   * empty value still counts as present here.
   */
  public boolean hasRequiredOptions()
  {
    if (cmdArgsMap.isEmpty())
      return false;
    for(CmdLineOption opt: this.optionsList)
    {
      // Check for required options
      if (opt.isRequired()) {
        if (!cmdArgsMap.containsKey(opt.getName())) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Checks all the required option values.
   */
  public void checkRequiredOptions() throws OraLoaderException
  {
    if (this.cmdArgsMap.isEmpty())
    {
      throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                   OraLoaderMessage.MSG.GENERIC_ERROR_INVALID_ARG, "");
    }
    // Presence of every required option is checked before any value is checked, so a missing
    // option is reported ahead of an empty one.
    for (CmdLineOption opt: this.optionsList)
    {
      if (opt.isRequired())
      {
        if (!hasOption(opt.getName()))
          throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                       OraLoaderMessage.MSG.GENERIC_ERROR_INVALID_ARG,
                                       opt.getName());
      }
    }

    for (CmdLineOption opt: this.optionsList)
    {
      // Check for required options
      if (opt.isRequired())
      {
        // An option with no following tokens maps to "" and fails here. So does one whose joined
        // value is only whitespace.
        if (getOptionValue(opt.getName()) == null ||
            getOptionValue(opt.getName()).trim().length() == 0 )
        {
          throw new OraLoaderException(OraLoaderException.CODE.CONFIG,
                                       OraLoaderMessage.MSG.GENERIC_ERROR_INVALID_ARG,
                                       opt.getName());
        }
      }
    }
  }

  /**
   * @param optName name of the option
   * @return true if the option was given on the command line
   */
  public boolean hasOption(final String optName)
  {
    return this.cmdArgsMap.containsKey(optName);
  }

  /**
   * @param optName name of the option
   * @return the value of the option, or null if it was not given
   */
  public String getOptionValue(final String optName)
  {
    return this.cmdArgsMap.get(optName);
  }

}
