package oracle.hadoop.loader.lib;

/**
 * defines some basic data pump file sizes. All sizes would typically be in
 * bytes
 * 
 * 
 */

public final class DataPumpUtils {


  /**
   * The size of a dump block
   */
  public static final long KUPF_DMPBLK_SIZE = 0x1000;

  /**
   * The mask for dump block sizes.
   */
  static final long KUPF_DMPBLK_SIZE_MASK = KUPF_DMPBLK_SIZE - 1;


  /**
   * 
   * Contains the number of blocks needed for the given number of bytes.
   */
  public static long getBlocksNeeded(long bytes) {
    // Ceiling division by the 4096-byte block size. The mask test works because the size is a
    // power of two. Examples: 0 gives 0, 4096 gives 1, 4097 gives 2.
    long res;
    res = bytes / KUPF_DMPBLK_SIZE;
    if ((bytes & KUPF_DMPBLK_SIZE_MASK) != 0) {
      res += 1;
    }
    return res;
  }


  /**
   * Returns the number of bytes needed to pad the given size to the next
   * block boundary.
   */
  public static long getBlockPaddingNeeded(long bytes) {
    // Example: 4097 bytes needs 8192 - 4097 = 4095 padding bytes; an exact multiple of 4096 needs
    // 0.
    return DataPumpUtils.getBlocksNeeded(bytes)
        * DataPumpUtils.KUPF_DMPBLK_SIZE - bytes;
  }


  public static long getBlocksNeededInBytes(final long bytes) {
    return DataPumpUtils.getBlocksNeeded(bytes)
        * DataPumpUtils.KUPF_DMPBLK_SIZE;
  }

  public static long roundUp8(long n) {
    // Example: 13 gives 20 & ~7 = 16, and 16 stays 16.
    return (n + 7) & ~7;
  }

  public static int get8Padding(long size) {
    // & 7 is modulo 8

    int remainder = (int) (7 & size);
    // For a non-negative size this equals size % 8. Example: size 13 gives remainder 5, so the
    // padding is 3.
    int padding;
    if (remainder == 0) {
      padding = 0;
    }
    else {
      padding = 8 - remainder;
    }
    return padding;
  }
  

}
