/*
 * Checks CmdLineParser with a required -conf option and an optional -D option: how it assigns
 * tokens to options, and how it reports a required option that is missing or empty.
 */
package oracle.hadoop.loader.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.hadoop.loader.OraLoaderException;

import org.junit.jupiter.api.Test;

public class CmdLineParserTest
{
  private static CmdLineParser newParser()
  {
    CmdLineParser parser = new CmdLineParser();
    // The second argument marks the option as required, as the failure tests for -conf show.
    parser.addOption(new CmdLineOption("-conf", true));
    parser.addOption(new CmdLineOption("-D", false));
    return parser;
  }

  @Test
  public void optionsTakeTheTokensThatFollowThem() throws OraLoaderException
  {
    CmdLineParser parser = newParser();
    // The tokens job and .xml both follow -conf and are joined with nothing between them; -x reads
    // as empty, and ignored comes before any option, so it is not one.
    parser.parse(new String[] { "ignored", "-conf", "job", ".xml", "-D", "a=b", "-x" }, true);
    assertEquals("job.xml", parser.getOptionValue("-conf"));
    assertEquals("a=b", parser.getOptionValue("-D"));
    assertEquals("", parser.getOptionValue("-x"));
    assertFalse(parser.hasOption("ignored"));
    assertTrue(parser.hasRequiredOptions());
  }

  @Test
  public void missingOrEmptyRequiredOptionFails()
  {
    CmdLineParser missing = newParser();
    OraLoaderException e = assertThrows(OraLoaderException.class,
      () -> missing.parse(new String[] { "-D", "a=b" }, true));
    // A missing -conf fails as a configuration error whose message names it.
    assertEquals(OraLoaderException.CODE.CONFIG, e.getCode());
    assertTrue(e.getMessage().contains("-conf"), e.getMessage());
    assertFalse(missing.hasRequiredOptions());

    CmdLineParser empty = newParser();
    e = assertThrows(OraLoaderException.class,
      () -> empty.parse(new String[] { "-conf", "-D", "a=b" }, true));
    assertTrue(e.getMessage().contains("-conf"), e.getMessage());
    // present, so the report-only check accepts it
    assertTrue(empty.hasRequiredOptions());
  }

  @Test
  public void noArgumentsFail()
  {
    // An empty argument list fails even with false as the second argument.
    assertThrows(OraLoaderException.class, () -> newParser().parse(new String[0], false));
  }
}
