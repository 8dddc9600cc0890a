/*
 * Shows a cursor as only the rows whose listed columns equal given text values. setFilter scans
 * every underlying row once and stores the matching row numbers in index. The overridden moves
 * then work on positions in that list and translate them to real rows.
 */
package com.lorvinex.taclibrary.DataHelpers;

import android.database.Cursor;
import android.database.CursorWrapper;

public class ColumnFilterCursorWrapper extends CursorWrapper {
  private int count=0;
  private int pos=0;
  /**
   * index[p] is the underlying row for wrapper position p; only the first count entries are valid.
   */
  private int[] index;
  private int column;

  public ColumnFilterCursorWrapper(Cursor aCursor, String aColumns, String aFilterValues) {
    super(aCursor);
    String[] lColumns = aColumns.split(",", -1);
    String[] lFilterValues = aFilterValues.split(",", -1);
    setFilter(lColumns, lFilterValues);
  }
  public ColumnFilterCursorWrapper(Cursor aCursor, String[] aColumns, String[] aFilterValues) {
    super(aCursor);
    setFilter(aColumns, aFilterValues);
  }


  @Override
  public boolean move(int offset) {
    // Relative moves start from the wrapper position, not from the underlying cursor's position.
    return this.moveToPosition(pos+offset);
  }

  @Override
  public boolean moveToNext() {
    return this.moveToPosition(pos+1);
  }

  @Override
  public boolean moveToPrevious() {
    return this.moveToPosition(pos-1);
  }

  @Override
  public boolean moveToFirst() {
    return this.moveToPosition(0);
  }

  @Override
  public boolean moveToLast() {
    return this.moveToPosition(count-1);
  }

  @Override
  public boolean moveToPosition(int position) {
    // Make sure position isn't past the end of the cursor
    if (position >= count || position < 0) {
      return false;
    }
    pos = position;
    // Move the cursor to the actual row
    return super.moveToPosition(index[position]);
  }

  @Override
  public int getCount() {
    return count;
  }

  @Override
  public int getPosition() {
    return pos;
  }
  public void setFilter(String aColumns, String aFilterValues) {
    String[] lColumns = aColumns.split(",", -1);
    String[] lFilterValues = aFilterValues.split(",", -1);
    setFilter(lColumns, lFilterValues);
  }
  public void setFilter(String[] aColumns, String[] aFilterValues) {
    // The String overloads always reach this branch, because splitting even an empty string yields
    // one element.
    if (aColumns.length > 0) {//Filter Exist
      // Find the real count after applying
      // and fill the mapping
      pos = 0;
      index = new int[count = super.getCount()];
      for (int i = 0; i < count; i++) {
        super.moveToPosition(i);
        // Test the column
        boolean lIsFound=true;
        for (int lFilterIndex = 0; lFilterIndex < aColumns.length; lFilterIndex++) {
          String lColumn = aColumns[lFilterIndex];
          // A column missing from the cursor never excludes a row, while a null cell excludes it.
          // So columns Status,Type with values 0,A keep the rows reading 0 and A.
          int lColIndex = getColumnIndex(lColumn);
          if (lColIndex > -1) {
            String lText = getString(lColIndex);
            // Check the filter
            if (!aFilterValues[lFilterIndex].equals(lText)) {
              lIsFound=false;
              break;
            }
          }
        }
        if(lIsFound)
          index[pos++] = i;
      }
      // Save the new count value
      count = pos;
      // -1 means before the first row, so a following moveToNext lands on the first match; the
      // underlying cursor is moved separately.
      pos = -1;
      super.moveToFirst();
    } else {//No Filter
      index = new int[count = super.getCount()];
      for (int i = 0; i < count; i++) {
        index[i] = i;
      }
    }
  }
}
