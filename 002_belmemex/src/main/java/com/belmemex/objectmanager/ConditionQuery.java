package com.belmemex.objectmanager;

import com.belmemex.repository.Condition;
import com.belmemex.repository.runtime.IAttributeDescriptor;

import java.util.Collection;
import java.util.Iterator;

/**
 * Interface, which fabrics query set
 */
public interface ConditionQuery {
  
  /**
   * Return query collection
   * @return collection, which contain query result
   *
   */
  public Collection queryCollection();
  
  /**
   * Return iterator
   * @return iterator, which contain query result
   *
   */
  public Iterator queryIterator();
  
  /**
   * Add condition
   * @param condition 
   * @param attrDescr attribute to compare
   * @param value condition value
   */
  public void addCondition(Condition condition, IAttributeDescriptor attrDescr, Object value);

}
