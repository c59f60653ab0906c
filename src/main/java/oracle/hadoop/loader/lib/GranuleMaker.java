package oracle.hadoop.loader.lib;

/**
 *
 * interface to the addRowLength method, which informs an 
 * implementation of the length of a row, in bytes.
 * 
 */
public interface GranuleMaker {

  /**
   * 
   * @param rowLength
   */
  void addRowLength(long rowLength);

  /**
   * Gets the total length
   * @return
   */
  long getTotalLength();

  /**
   * 
   * @return long[]
   */
  long[] getGranuleOffsets();
  
}
