/*
 * Supplies Hadoop file system input to the Data Pump file converters. One nested converter opens
 * an uncompressed file from a Path and Configuration; the other decompresses an already open,
 * seekable Hadoop stream with a codec. To re-read, the compressed converter seeks the raw stream
 * back to zero and resets the decompressor.
 */
package oracle.hadoop.loader.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.hadoop.loader.lib.input.PathDPFileDesc;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionInputStream;

public abstract class FSDataPumpFileConverter {
  
  
  

  /**
   * Converts an external, uncompressed DP file to an internal DP file.
   */
  public static class FSExtUncompressedFileConverter extends DataPumpFileConverter.ExtUncompressedFileConverter {
    
    public FSExtUncompressedFileConverter(Path rawInputPath, 
        Configuration conf, OutputStream out, int bufSize) throws IOException {
      // The file is opened here, inside the super call, so a failure to open surfaces as an
      // IOException from this constructor.
      super(new PathDPFileDesc(rawInputPath).open(conf), out, bufSize);
    }
  }
  
  
  /**
   * Converts an external, compressed DP file to an internal DP file.  
   * This uses a compression codec and an input stream
   */
  public static class FSExtCompressedFileConverter extends DataPumpFileConverter.ExtCompressedFileConverter {
    
    final FSDataInputStream rawInputStream;
    final CompressionInputStream compressionInputStream;
    
    public FSExtCompressedFileConverter(FSDataInputStream in, 
        OutputStream out, CompressionCodec codec, int bufSize) throws IOException {
      
      // Java requires super first, so the null checks below run after the superclass has taken out
      // and bufSize.
      super(out, bufSize);
      if (null == in){
        throw new IllegalArgumentException("null input stream");
      }
      if (null == codec) {
        throw new IllegalArgumentException("null compression codec");
      }
      this.rawInputStream = in;
      // Both streams are kept because a restart must reposition the raw stream beneath the
      // decompressor.
      this.compressionInputStream = codec.createInputStream(this.rawInputStream);
    }

    /* (non-Javadoc)
     * @see oracle.hadoop.loader.lib.DataPumpFileConverter.ExtCompressedFileConverter#getUncompressedInputStream()
     */
    @Override
    protected InputStream getUncompressedInputStream() {
      return compressionInputStream;
    }

    /* (non-Javadoc)
     * @see oracle.hadoop.loader.lib.DataPumpFileConverter.ExtCompressedFileConverter#restartInputStream()
     */
    @Override
    protected void restartInputStream() throws IOException {
      this.rawInputStream.seek(0L);
      // Must follow the seek: the codec stream drops its buffered state so decoding starts again
      // from byte zero of the file.
      this.compressionInputStream.resetState();
    }
    

    
    
  }
  
  
  
  

}
