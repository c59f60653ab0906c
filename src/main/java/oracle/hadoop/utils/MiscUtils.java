package oracle.hadoop.utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Small utilities shared by the packages of the loader.
 */
public final class MiscUtils
{
  private MiscUtils()
  {
  }

  /**
   * Returns the version information of the jar that holds a class.
   * @param cls a class of the jar
   * @return a line of build information
   */
  public static String getBuildInfo(Class<?> cls)
  {
    String[] info = getInfoFromJar(cls, null,
                                   new String[] { "Implementation-Version", "Repository-Id" });
    if (info == null)
      return "Build information not available";
    return "Version " + info[0] + " (" + info[1] + ")";
  }

  /**
   * Reads entries of the manifest of the jar that holds a class.
   * @param cls a class of the jar
   * @param section the manifest section, or null for the main attributes
   * @param keys the names of the entries
   * @return the values of the entries in the order of the keys (null for a
   * missing entry), or null when the class is not in a jar
   */
  public static String[] getInfoFromJar(Class<?> cls, String section, String[] keys)
  {
    CodeSource source = cls.getProtectionDomain().getCodeSource();
    URL location = (source == null) ? null : source.getLocation();
    if (location == null || !location.getPath().endsWith(".jar"))
      return null;
    try (JarFile jar = new JarFile(new File(location.toURI())))
    {
      Manifest manifest = jar.getManifest();
      if (manifest == null)
        return null;
      Attributes attributes = (section == null) ? manifest.getMainAttributes()
                                                : manifest.getAttributes(section);
      String[] values = new String[keys.length];
      for (int i = 0; attributes != null && i < keys.length; i++)
        values[i] = attributes.getValue(keys[i]);
      return values;
    }
    catch (IOException | URISyntaxException e)
    {
      return null;
    }
  }

  /**
   * Pads a string on the left to a length.
   * @param s the string
   * @param len the length of the result, unless s is longer
   * @param pad the character to pad with
   */
  public static String lpad(String s, int len, char pad)
  {
    StringBuilder sb = new StringBuilder(Math.max(len, s.length()));
    for (int i = s.length(); i < len; i++)
      sb.append(pad);
    return sb.append(s).toString();
  }

  /** Encloses a name in double quotes, as a quoted SQL identifier. */
  public static String enquoteDouble(String s)
  {
    return '"' + s + '"';
  }

  /** @return the name of this host without its domain */
  public static String getSimpleHostName()
  {
    try
    {
      String host = InetAddress.getLocalHost().getHostName();
      int dot = host.indexOf('.');
      return (dot > 0) ? host.substring(0, dot) : host;
    }
    catch (UnknownHostException e)
    {
      return "unknown";
    }
  }

  /** @return true if s is null or has no characters */
  public static boolean isNullOrEmpty(String s)
  {
    return s == null || s.isEmpty();
  }

  /**
   * Formats a duration as hours, minutes, seconds and milliseconds.
   * For example, 3723456 gives "01:02:03.456".
   */
  public static String formatMilliseconds(long millis)
  {
    long seconds = millis / 1000;
    long minutes = seconds / 60;
    return String.format("%02d:%02d:%02d.%03d", minutes / 60, minutes % 60, seconds % 60,
                         millis % 1000);
  }

  /** Converts two hexadecimal digits, such as "7f", to a byte. */
  public static byte hexStringToByte(String hex)
  {
    return (byte) Integer.parseInt(hex, 16);
  }

  /**
   * Sorts an array in place and counts its duplicates.
   * @param values the array to sort
   * @return the number of elements equal to the element before them
   */
  public static int ensureSortedAndFindDuplicates(int[] values)
  {
    Arrays.sort(values);
    int duplicates = 0;
    for (int i = 1; i < values.length; i++)
    {
      if (values[i] == values[i - 1])
        duplicates++;
    }
    return duplicates;
  }
}
