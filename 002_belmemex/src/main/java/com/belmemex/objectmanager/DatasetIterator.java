package com.belmemex.objectmanager;

import java.util.Iterator;

/**
 * Iterator over the rows of a dataset; {@link #getValue} reads a column of the row last
 * returned by next().
 */
public interface DatasetIterator extends Iterator {

  /**
   * @param column column name
   * @return value of the column in the current row
   */
  public Object getValue(String column);
}
