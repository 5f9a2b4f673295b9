package com.belmemex.objectmanager;

/**
 * OQL query that returns a dataset of selected columns instead of objects.
 *
 * @see IConnection#createDatasetQuery
 */
public interface DatasetQuery extends OqlQuery {

  /**
   * @return selected columns, or null for all attributes of the class
   */
  public String[] getColumns();

  /**
   * @param args placeholder values, or null
   * @return iterator over the rows
   */
  public DatasetIterator queryDatasetIterator(Object[] args);
}
