/*
 * Checks which RefColDesc implementation getInstance picks for a set of referenced column indices,
 * and that its membership queries agree with that set.
 */
package oracle.hadoop.loader.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class RefColDescTest
{
  @Test
  public void unsortedIndicesWithDuplicatesFormARange()
  {
    // The distinct indices 4, 5 and 6 are consecutive, and a Range results, so 3 and 7 fall
    // outside.
    RefColDesc desc = RefColDesc.getInstance(new int[] { 6, 4, 5, 5 });
    assertEquals(RefColDesc.Range.class, desc.getClass());
    assertFalse(desc.isReferencedColumn(3));
    assertTrue(desc.isReferencedColumn(4));
    assertTrue(desc.isReferencedColumn(6));
    assertFalse(desc.isReferencedColumn(7));
  }

  @Test
  public void unsortedScatteredIndicesAreCounted()
  {
    RefColDesc desc = RefColDesc.getInstance(new int[] { 7, 2, 5 });
    assertEquals(RefColDesc.DefaultImpl.class, desc.getClass());
    for (int i = 0; i < 10; i++)
      assertEquals(i == 2 || i == 5 || i == 7, desc.isReferencedColumn(i), "column " + i);
    // The asserts show the upper bound is exclusive: 3..5 covers 3 and 4 but not 5, while 3..6
    // reaches 5.
    assertFalse(desc.areAnyReferencedColumns(3, 5));
    assertTrue(desc.areAnyReferencedColumns(3, 6));
    assertFalse(desc.areAnyReferencedColumns(8, 20));
  }
}
