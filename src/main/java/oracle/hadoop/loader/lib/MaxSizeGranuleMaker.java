package oracle.hadoop.loader.lib;

import java.util.ArrayList;
import java.util.List;

/** This is a GranuleMaker that groups records into granules consisting of
 * 1 or more consecutive records where the size of the granule is greater
 * than a given threshold.
 */
public class MaxSizeGranuleMaker implements GranuleMaker {

  /**
   * Default for the no-argument constructor; a granule is closed once its length is strictly
   * greater than this many units.
   */
  public static final long DEFAULT_THRESHOLD = 10240000L;

  private final long threshold;
  // Start offsets of the granules encountered so far:
  //   granuleOffsets[i] is the sum of the lengths of granules [0, i)
  private List<Long> granuleOffsets;
  private long lastGranuleLength = 0;
  private long lastGranuleOffset = 0;

  /**
   * C'tor with default threshold.
   */
  public MaxSizeGranuleMaker() {
    this(DEFAULT_THRESHOLD);
  } /* MaxSizeGranuleMaker() */

  /**
   * C'tor with specified threshold.
   *
   * @param threshold minimal threshold after which granules increments
   */
  public MaxSizeGranuleMaker(long threshold) {
    if (threshold <= 0) {
      throw new IllegalArgumentException("Got non-positive threshold");
    }
    this.threshold = threshold;
    this.granuleOffsets = new ArrayList<Long>(100);
    lastGranuleOffset = 0;
    lastGranuleLength = 0;
    // Offset 0 is always the first entry, so getGranuleOffsets never returns an empty array, even
    // when no row was added.
    granuleOffsets.add(lastGranuleOffset);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addRowLength(long rowLength) {

    if (rowLength <= 0) {
      throw new IllegalArgumentException("Got non-positive rowLength");
    }

    // A granule is closed lazily, when the next row arrives, so the last granule may stay below
    // the threshold and no empty trailing granule is recorded. Example with threshold 100 and rows
    // 60, 50, 30: 60+50=110 > 100, so row 30 starts a granule at 110. The offsets are [0, 110] and
    // the total length is 140.
    if (lastGranuleLength > threshold) {
      startNewGranule();
    }

    lastGranuleLength += rowLength;
  }

  @Override
  public long getTotalLength() {
    return lastGranuleOffset + lastGranuleLength;
  }

  @Override
  public long[] getGranuleOffsets() {
    long[] granuleOffsets_ = new long[granuleOffsets.size()];
    int idx = 0;
    for (long granuleOffset : granuleOffsets) {
      granuleOffsets_[idx++] = granuleOffset;
    }
    return granuleOffsets_;
  }

  //
  // PRIVATE METHODS

  private void startNewGranule() {
    // Never adds an offset equal to the previous one, so offsets stay strictly increasing.
    if (lastGranuleLength == 0) {
      return;
    }

    lastGranuleOffset += lastGranuleLength;
    lastGranuleLength = 0L;
    granuleOffsets.add(lastGranuleOffset);
  }

} /* class MaxSizeGranuleMaker */
