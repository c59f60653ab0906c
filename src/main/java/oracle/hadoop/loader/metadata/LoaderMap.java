/*
 * Command-line entry point that prints a banner and strips Hadoop generic options. It then passes
 * the map file and configuration file paths to the loader's convert routine.
 */
package oracle.hadoop.loader.metadata;

import oracle.hadoop.loader.utils.Product;

import org.apache.hadoop.util.GenericOptionsParser;

public class LoaderMap
{
  public static final String CONVERT_CMD = "-convert";
  public static final String USAGE =
    "Usage: hadoop " + LoaderMap.class.getName() + " " + CONVERT_CMD + " <mapFile> <confFile>";

  /**
   * <p>Convert a mapfile to instructions in the configuration format.</p>
   */
  public static void main(String[] args)
    throws Exception
  {
    System.out.print(Product.getBanner(""));
    String[] cmdargs = new GenericOptionsParser(args).getRemainingArgs();
    if (cmdargs.length != 3 || !cmdargs[0].equals(CONVERT_CMD)) {
      System.out.println(USAGE);
      System.exit(1);
    }
    // Fully qualified because this class shares the simple name LoaderMap.
    oracle.hadoop.loader.LoaderMap.convert(cmdargs[1], cmdargs[2]);
  }
}  /* class LoaderMap */
