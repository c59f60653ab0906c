package oracle.hadoop.balancer;

import org.apache.hadoop.conf.Configuration;

/**
 * The configuration properties of the balancer.
 */
public class BalancerConf
{
  /** Whether the job's records are balanced over the reducers. */
  public static final String JOB_IS_BALANCED = "oracle.hadoop.balancer.jobIsBalanced";

  private BalancerConf()
  {
  }

  /** @return whether the job's records are balanced over the reducers; false by default */
  public static boolean jobIsBalanced(Configuration conf)
  {
    return conf.getBoolean(JOB_IS_BALANCED, false);
  }
}
