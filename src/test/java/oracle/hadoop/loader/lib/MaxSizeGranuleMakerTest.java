/*
 * Checks that MaxSizeGranuleMaker(100) records a start offset for each granule and sums every row
 * length it is given.
 */
package oracle.hadoop.loader.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class MaxSizeGranuleMakerTest
{
  @Test
  public void granuleClosesOnceItExceedsTheThreshold()
  {
    GranuleMaker maker = new MaxSizeGranuleMaker(100);
    // 60+50=110 goes past 100, so the following 30 opens a granule at offset 110, and the total is
    // 140.
    maker.addRowLength(60);
    maker.addRowLength(50);
    maker.addRowLength(30);
    assertArrayEquals(new long[] { 0, 110 }, maker.getGranuleOffsets());
    assertEquals(140, maker.getTotalLength());

    // a granule exactly at the threshold stays open
    maker = new MaxSizeGranuleMaker(100);
    // 100 does not go past the limit, and no row follows the 10 to open a second granule.
    maker.addRowLength(100);
    maker.addRowLength(10);
    assertArrayEquals(new long[] { 0 }, maker.getGranuleOffsets());
    assertEquals(110, maker.getTotalLength());

    // A row length of zero is rejected.
    assertThrows(IllegalArgumentException.class, () -> new MaxSizeGranuleMaker(100).addRowLength(0));
  }
}
