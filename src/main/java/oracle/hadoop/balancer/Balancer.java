package oracle.hadoop.balancer;

/**
 * The balancer's package, whose Implementation-Version tells which balancer version is on the
 * class path; Product.checkBalancerVersion compares it with the one the loader was built with.
 */
public class Balancer
{
  private Balancer()
  {
  }
}
