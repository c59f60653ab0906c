package oracle.hadoop.loader.lib.output;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The delimited text output format. Only its character set is used by this build: the task
 * logs are written in it.
 */
public class DelimitedTextOutputFormat
{
  /** The character set of delimited text output and of the task logs. */
  public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
}
