package oracle.hadoop.loader.lib;

import oracle.hadoop.utils.MiscUtils;

/**
 * Tells which column indices are referenced. getInstance picks the variant: All for null, None for
 * empty, Range for one contiguous block, and DefaultImpl otherwise.
 */
public abstract class RefColDesc {

  // Is given columnIndex referenced column?
  public abstract boolean isReferencedColumn(int columnIndex);

  // Is any column in [startIdx,endIdx) a referenced column?
  public abstract boolean areAnyReferencedColumns(int startIdx, int endIdx);

  // AllReferenced
  public static class All extends RefColDesc {
    public boolean isReferencedColumn(int columnIndex) {
      return true;
    }

    public boolean areAnyReferencedColumns(int startIdx, int endIdx) {
      return true;
    }
  }

  // NoneReferenced
  public static class None extends RefColDesc {
    public boolean isReferencedColumn(int columnIndex) {
      return false;
    }

    public boolean areAnyReferencedColumns(int startIdx, int endIdx) {
      return false;
    }
  }

  // SetRefRange
  public static class Range extends RefColDesc {
    final int refRangeStart;
    final int refRangeEnd;

    /**
     * A faster to populate and lookup alternative to DefaultImpl when
     * referenced columns form Range.
     * @param refRangeStart <= min(columnIndices)
     * @param refRangeEnd > max(columnIndices)
     */
    public Range(int refRangeStart, int refRangeEnd) {
      if (refRangeStart >= refRangeEnd) {
        throw new IllegalArgumentException(
            "bad refRange: [" + refRangeStart + "," + refRangeEnd + ")");
      }
      this.refRangeStart = refRangeStart;
      this.refRangeEnd = refRangeEnd;
    }

    public boolean isReferencedColumn(int columnIndex) {
      return (columnIndex >= refRangeStart) && (columnIndex < refRangeEnd);
    }

    public boolean areAnyReferencedColumns(int startIdx, int endIdx) {
      // Overlap test of two half-open ranges. With range [3,6), the query [5,9) gives true and
      // [6,9) gives false.
      return (endIdx > refRangeStart) && (refRangeEnd > startIdx);
    }
  }
  
  // Uses CUMMUL
  public static class DefaultImpl extends RefColDesc {

    private final int min;

    private final int max;
    
    // total number of referenced columns
    private final int maxCummul;
    
    private final int offset;

    // 'cummul' has 1 entry for each index in [min, max].
    // For any columnIndex in (min, max], cummul[columnIndex-offset]
    // specifies the number of referenced columns below columnIndex.
    private final short[] cummul;
    
    // a conservative range: raise exception if an attempt is made
    // to work with a columnIndex beyond this range
    public static final short MAX_COLUMN = 999;
    
  // Public

    /**
     * Saves SetRefCol of referenced columns.
     * @param columnIndices Array of positive ints specifying
     *   the column indices; has to be in sorted order.
     *
     */
    public DefaultImpl(int[] columnIndices) {

      if (null == columnIndices) {
        throw new IllegalArgumentException("Null columnIndices");
      }

      if (columnIndices.length == 0) {
        throw new IllegalArgumentException("Zero length columnIndices");
      }

      this.min = columnIndices[0];
      this.max = columnIndices[columnIndices.length - 1];

      // Bounds the size of cummul and keeps every running count within a short.
      if (max > MAX_COLUMN) {
        throw new IllegalArgumentException("Column index > " + MAX_COLUMN);
      }

      this.cummul = new short[max - min + 1];
      // Shifted by one because cummul[i] is the count of referenced columns below min+1+i. So
      // cummul[0] covers column min, and is always 1.
      this.offset = min + 1;
      
      // process referenced columns:
      // * initialize cummul
      // * update cummul to satisfy:
      //   cummul[i] is sum{j=0..i}(cummul[j])
      for (int columnIndex : columnIndices) {
        // Setting a slot to 1 is idempotent, so duplicate indices are counted once.
        cummul[columnIndex + 1 - offset] = 1;
      }
      // Starts at 1 because slot 0 always holds min's own mark. Example with [2,5,7]: offset 3,
      // marks [1,0,0,1,0,1], prefix sums [1,1,1,2,2,3], maxCummul 3.
      short cuml = 1;
      for (int i=1; i<cummul.length; i++) {
        cuml += cummul[i];
        cummul[i] = cuml;
      }
      this.maxCummul = cuml;
    } /* DefaultImpl */

    /**
     * {@inheritDoc}
     */
    public boolean isReferencedColumn(int columnIndex) {
      // Counts the one-column range [columnIndex, columnIndex+1).
      return countReferenced(columnIndex, columnIndex + 1) > 0;
    }

    public boolean areAnyReferencedColumns(int startIdx, int endIdx) {
      // An empty or inverted range is rejected rather than answered with false.
      if (startIdx>=endIdx) {
        throw new IllegalArgumentException();
      }
      return countReferenced(startIdx, endIdx) > 0;
    }

    /**
     * Counts the number of referenced columns specified in range
     * [startIdx, endIdx).
     *
     * @param startIdx leftward start index, inclusive
     * @param endIdx rightward end index, exclusive
     */
    private int countReferenced(int startIdx, int endIdx) {
      return getCUMMUL(endIdx) - getCUMMUL(startIdx);
    }
    
    /**
     * Result of cummul[columnIndex-offset] if columnIndex is in range
     * (min, max]. For columnIndex <= min, returns 0; for
     * columnIndex > max, returns maxCummul.
     */
    private int getCUMMUL(int columnIndex) {
      // columnIndex <= min: no referenced column lies below it.
      if (columnIndex<offset) {
        return 0;
      }
      // Also serves columnIndex == max+1, whose slot would equal maxCummul anyway.
      if (columnIndex>max) {
        return this.maxCummul;
      }
      return cummul[columnIndex - offset];
    }
  
  } /* class .. DefaultImpl */

  /**
   * Return an instance based on columnIndices.
   * If non-null columnIndices, it has to sorted order.
   */
  public static RefColDesc getInstance(int[] columnIndices) {
    // Null means every column is referenced; an empty array means none is.
    if (null==columnIndices) {
      return new All();
    }
    if (columnIndices.length == 0) {
      return new None();
    }
    // min and max are read only after this call, so they depend on the array being in sorted
    // order.
    int numDups = MiscUtils.ensureSortedAndFindDuplicates(columnIndices);
    int min = columnIndices[0];
    int max = columnIndices[columnIndices.length-1];
    // Contiguous when the distinct count equals the span. For example, [4,5,5,6] with one
    // duplicate gives 3 == 3, which yields Range(4,7).
    if (columnIndices.length-numDups == max - min+1) {
      return new Range(min, max+1);
    }
    return new DefaultImpl(columnIndices);
  }

} /* RefColDesc */
