package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for file system data pump writers. Subclasses choose where rows go, and close() uses
 * the tally to size the data stream and granule directory.
 */
public abstract class FSDataPumpWriter {

  protected final DataOutputStream out;
  protected final DataPumpRowWriter rowWriter;
  protected final GranuleMaker tally;

  /**
   * 
   * @param out
   * @param rowWriter
   * @param tally
   */
  public FSDataPumpWriter(final DataOutputStream out, 
      final DataPumpRowWriter rowWriter,
      final GranuleMaker tally)
  {
    this.out = out; 
    this.rowWriter = rowWriter;
    this.tally = tally;
  }
  

  
  /**
   * @param columns
   * @throws IOException
   */
  public abstract void write(final byte[][] columns) throws IOException;
  
  /**
   * 
   * @param closeOut
   * @param progressCallback
   * @throws IOException
   */
  public abstract void close(boolean closeOut, final Runnable progressCallback)  throws IOException;

  /**
   * @param closeOut
   * @throws IOException
   */
  public abstract void close(boolean closeOut)  throws IOException;
 

  /**
   *  Writes padding bytes.
   *  
   *  @param out
   *  @param pad the number of padding bytes that need to be written to the output.
   */
  protected static void writePadding(final DataOutputStream out, long pad )
      throws IOException {
    // Writes one zero byte per iteration; a pad of 0 or less writes nothing.
    for (long i = 0; i < pad; i++) {
      out.writeByte(0);
    }
  }
  
  
  

}
