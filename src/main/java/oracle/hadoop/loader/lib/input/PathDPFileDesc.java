/*
 * Opens a dump file on a Hadoop file system as a seekable stream. It also saves and restores the
 * path it names, so the descriptor can be rebuilt from that state.
 */
package oracle.hadoop.loader.lib.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.loader.lib.DPFileDesc;
import oracle.hadoop.loader.lib.PositionableDataInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * A dump file on a Hadoop file system.
 */
public class PathDPFileDesc implements DPFileDesc<DataInput, DataOutput, Configuration>
{
  private Path path;

  public PathDPFileDesc(Path path)
  {
    this.path = path;
  }

  @Override
  public PositionableDataInputStream open(Configuration cfg) throws IOException
  {
    FileSystem fs = path.getFileSystem(cfg);
    // The length is read once, at open time, so getLength keeps reporting that size.
    final long length = fs.getFileStatus(path).getLen();
    final FSDataInputStream fsIn = fs.open(path);
    return new PositionableDataInputStream(fsIn) {
      @Override
      public long getPos() throws IOException
      {
        return fsIn.getPos();
      }
      @Override
      public void seek(long pos) throws IOException
      {
        fsIn.seek(pos);
      }
      @Override
      public long getLength()
      {
        return length;
      }
    };
  }

  @Override
  public void saveState(DataOutput state) throws IOException
  {
    // writeUTF fails on text longer than 65535 encoded bytes; restoreState reads the path back in
    // the same form.
    state.writeUTF(path.toString());
  }

  @Override
  public void restoreState(DataInput state) throws IOException
  {
    path = new Path(state.readUTF());
  }
}
