package com.belmemex.objectmanager;

import java.util.Collection;
import java.util.Iterator;

/**
 * Prepared OQL query of objects of one class. Arguments bind positionally to the query's
 * placeholders.
 *
 * @see IConnection#createOqlQuery
 */
public interface OqlQuery {

  /**
   * @param args placeholder values, or null
   * @return collection of found objects
   */
  public Collection queryCollection(Object[] args);

  /**
   * @param args placeholder values, or null
   * @return iterator over found objects
   */
  public Iterator queryIterator(Object[] args);
}
