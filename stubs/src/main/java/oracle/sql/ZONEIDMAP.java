/*
 * Stand-in for the database maker's oracle.sql.ZONEIDMAP, which can't be had here. It numbers
 * the time zone region names that this JVM knows, in their sorted order from 1, so that the same
 * JVM always gives a region the same id; every id fits in the 13 bits of a TIMESTAMPTZ zone.
 */
package oracle.sql;

import java.util.Arrays;
import java.util.TimeZone;

/**
 * Maps time zone region names to ids and back.
 */
public class ZONEIDMAP
{
  /** The region names, sorted; the id of a region is its index + 1. */
  private static final String[] s_regions = TimeZone.getAvailableIDs();

  static
  {
    Arrays.sort(s_regions);
  }

  /**
   * @param region a time zone region name
   * @return the id of the region, or 0 when the region is unknown
   */
  public static int getID(String region)
  {
    int index = Arrays.binarySearch(s_regions, region);
    return (index < 0) ? 0 : index + 1;
  }

  /**
   * @param id an id
   * @return whether the id names a region
   */
  public static boolean isValidID(int id)
  {
    return id > 0 && id <= s_regions.length && id < 0x2000;
  }

  /**
   * @param id a valid id
   * @return the region name of the id
   */
  public static String getRegion(int id)
  {
    return s_regions[id - 1];
  }
}
