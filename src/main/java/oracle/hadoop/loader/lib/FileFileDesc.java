/*
 * Names a local file, opens it as a positionable data stream, and saves or restores only the file
 * name. An instance can therefore be rebuilt from saved state. Its configuration type is Void, so
 * open needs none.
 */
package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileFileDesc implements DPFileDesc<DataInput, DataOutput, Void> {

  private String fileName;
  
  
  
  /**
   * Leaves fileName null; restoreState must set it before open or saveState is called.
   */
  public FileFileDesc(){}
  
  
  
  public FileFileDesc(String fileName) {
    this.fileName = fileName;
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.lib.DPFileDesc#open(java.lang.Object)
   */
  @Override
  public PositionableDataInputStream open(Void cfg) throws IOException {

    FileInputStream fis = new FileInputStream(fileName);
    // Reading through fis moves this channel's position, and setting the position moves fis, so
    // getPos and seek stay in step with the stream.
    final FileChannel ch = fis.getChannel();
    
    PositionableDataInputStream psdis = new PositionableDataInputStream(fis) {
      
      @Override
      public long getPos() throws IOException {
        return ch.position();
      }
      @Override
      public void seek(long pos) throws IOException {
        ch.position(pos);
      }
      @Override
      public long getLength() throws IOException {
        return ch.size();
      }
    };
    return psdis;
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.lib.DPFileDesc#restoreState(java.lang.Object)
   */
  @Override
  public void restoreState(DataInput state) throws IOException {
    this.fileName = state.readUTF();
  }

  /* (non-Javadoc)
   * @see oracle.hadoop.loader.lib.DPFileDesc#saveState(java.lang.Object)
   */
  @Override
  public void saveState(DataOutput state) throws IOException {
     // Must stay paired with readUTF in restoreState.
     state.writeUTF(this.fileName);
  }
  
  
  

}
