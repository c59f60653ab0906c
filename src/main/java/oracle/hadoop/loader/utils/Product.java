package oracle.hadoop.loader.utils;

import oracle.hadoop.balancer.Balancer;
import oracle.hadoop.balancer.BalancerConf;
import oracle.hadoop.loader.OraLoader;
import oracle.hadoop.utils.MiscUtils;

import org.apache.hadoop.conf.Configuration;

/**
 * A simple class to encapsulate release information for the
 * Oracle Loader for Hadoop.
 */
public class Product
{
  /** Oracle Loader for Hadoop version number */
  private static final String OLH_VERSION_NUM = "5.0.0";

  /** OLH release: "Experimental", "Production", etc. */
  private static final String OLH_RELEASE = "Production";

  /** Copyright notice */
  private static final String ORACLE_COPYRIGHT =
    "Copyright (c) 2011, 2018, Oracle and/or its affiliates. All rights reserved.";

  private static final String OLH_BANNER =
    "Oracle Loader for Hadoop Release "+OLH_VERSION_NUM+" - "+OLH_RELEASE;

  private static final String LINE_SEP = "\n";

  private static StringBuilder s_banner = null;

  public static final String getProductVersion()
  {
    return OLH_VERSION_NUM;
  }

  public static final String getProductRelease()
  {
    return OLH_RELEASE;
  }

  public static final String getBannerHeader()
  {
    return OLH_BANNER;
  }

  public static final String getCopyright()
  {
    return ORACLE_COPYRIGHT;
  }

  public static final String getBanner(String prefix)
  {
    if (prefix == null)
      prefix = "";
    s_banner = new StringBuilder();
    s_banner.append(prefix).append(getBannerHeader());
    s_banner.append(LINE_SEP).append(prefix).append(LINE_SEP);
    s_banner.append(prefix).append(getCopyright());
    s_banner.append(LINE_SEP).append(prefix).append(LINE_SEP);
    return s_banner.toString();
  }

  private static final String XML_COMMENT_START = "<!--";
  private static final String XML_COMMENT_END = "-->";

  /**
   * Returns the banner as a XML comment.
   */
  public static final String getXMLCommentBanner()
  {
    s_banner = new StringBuilder();
    s_banner.append(XML_COMMENT_START).append(LINE_SEP);
    s_banner.append(OLH_BANNER).append(LINE_SEP).append(LINE_SEP);
    s_banner.append(ORACLE_COPYRIGHT);
    s_banner.append(LINE_SEP).append(LINE_SEP);
    s_banner.append(XML_COMMENT_END).append(LINE_SEP);
    return s_banner.toString();
  }

  /**
   * Obtains build information for OLH.
   */
  public static final String getBuildInfo()
  {
    return MiscUtils.getBuildInfo(OraLoader.class);
  }

  /**
   * Checks if the client and server are using compatible versions of balancer
   * @throws RuntimeException if version are not compatible
   */
  public static void checkBalancerVersion(Configuration conf) {
    // Expected version, read from the loader jar
    String expectedVersion =
      MiscUtils.getInfoFromJar(OraLoader.class, null,
                               new String[]{"Balancer-Version"})[0];
    // The expected version comes from the Balancer-Version entry of the loader jar. The actual
    // version comes from the balancer package's implementation version.
    Class<?> balancerClass;
    try {
      balancerClass = Balancer.class;
    }
    catch (SecurityException ex) {
      // Unable to determine balancer version for compatibility check. Throw.
      throw new IllegalStateException(
        "Could not load Balancer.class: balancer version may be incompatible", ex);
    }
    // Actual version, read from the balancer package's manifest
    String actualVersion =
      balancerClass.getPackage().getImplementationVersion();
    // A balancer package without an implementation version gives null, which never equals the
    // expected string, so it is treated as incompatible. The message says "server" when
    // BalancerConf.jobIsBalanced is true, otherwise "client".
    if (!expectedVersion.equals(actualVersion)) {
      throw new IllegalStateException(String.format(
        "Incompatible balancer version on %s side: Expected(%s), Actual(%s)",
        BalancerConf.jobIsBalanced(conf)? "server" : "client",
        expectedVersion, actualVersion));
    }
  }

}
