package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Names a dump file so that it can be opened, and saved and restored as state.
 *
 * @param <C> what opening the file needs, such as a configuration
 */
public interface DPFileDesc<SI extends DataInput, SO extends DataOutput, C>
  extends Transferable<SI, SO>
{
  /** @return a stream over the file, at its start */
  PositionableDataInputStream open(C cfg) throws IOException;
}
