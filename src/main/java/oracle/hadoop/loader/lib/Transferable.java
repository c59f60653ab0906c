package oracle.hadoop.loader.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Classes implementing this interface can be saved / restored .
 *
 */
public interface Transferable<SI extends DataInput, SO extends DataOutput> {

  /**
   * Saves the state of this record reader in 'out'.
   *
   * Subsequently, calling {@code restoreState} on this record
   * reader where the underlying data source were seeked to same location
   * should bring back same state of this record reader as current
   * while the next key read should be immediately after the last key that
   * would be otherwise read by the current state.
   *
   * @param out state information to save
   *
   * @throws IOException if an I/O error occurs
   * @see #restoreState(DataInput)
   */
  public void saveState(SO out) throws IOException;

  /**
   * Restores the state of this record reader from 'in'.
   *
   * Subsequently, a call to this record reader should bring back same state
   * of this record reader as the one that has generated 'in' while the next
   * key read from this record reader should be immediately after the last key
   * that would be otherwise read by record reader that has generated 'in'.
   *
   * @param in state information
   *
   * @see #saveState(DataOutput)
   */
  public void restoreState(SI in) throws IOException;

}
