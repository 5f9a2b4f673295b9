/*
 * Filters objects in memory: each query fetches every object of the target class through
 * getCollectionByOql with null text and parameters, then wraps that collection's iterator in a
 * LocalSearchIterator that yields only objects meeting all added conditions. Conditions are ANDed;
 * with none added every object passes. The iterator holds the same comparator list, not a copy, so
 * conditions added after queryIterator returns still apply to objects not yet examined.
 */
package com.belmemex.objectmanager;

import com.belmemex.repository.Condition;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class LocalConditionQuery implements ConditionQuery {
  private IClassDescriptor targetClass;
  private IConnection connection;
  private Collection comparators;
  
  public LocalConditionQuery(IConnection conn, IClassDescriptor targetClass){
    this.targetClass = targetClass;
    this.connection = conn;
    comparators = new ArrayList();
  }
  
  public Collection queryCollection(){
    Collection result = new ArrayList();
    Collection collection = connection.getCollectionByOql(targetClass, null, null);
    
    Iterator i = new LocalSearchIterator(collection.iterator(),comparators);
    while (i.hasNext()){
      result.add(i.next());
    }
    return result;
  }
  
  public Iterator queryIterator(){
    Collection collection = connection.getCollectionByOql(targetClass, null, null);
    return new LocalSearchIterator(collection.iterator(),comparators);
  }
  
  public void addCondition(Condition condition, IAttributeDescriptor attrDescriptor, Object value){
    Comparator comparator = new Comparator(attrDescriptor.getName(),condition,value);
    comparators.add(comparator);
  }
  
  private class Comparator {
    private Condition condition;
    private Object value;
    private String attrName;
    
    Comparator(String attrName, Condition c, Object value){
      this.condition = c;
      this.value = value;
      this.attrName = attrName;
    }
    
    boolean satisfy(IObject target){
      Object prop = target.getProperty(attrName);
    
      // EQUAL compares the property's toString with value through String.equals, so an Integer
      // property 5 matches value "5" but not Integer 5; a null property matches only a null value.
      if (condition == Condition.EQUAL)
        return (prop == null)?(value == null):(prop.toString().equals(value));
      if (condition == Condition.NOT_EQUAL)
        return (prop == null)?(value != null):(!prop.toString().equals(value));
    
      // LIKE is a case-insensitive substring test: property "Hello" with value "ELL" matches; a
      // null on either side never matches.
      if (condition == Condition.LIKE){
        if ((prop != null) && (value != null)){
          // Case-insensitive substring search
          if (prop.toString().toLowerCase().indexOf(value.toString().toLowerCase()) >= 0)
            return true;
        }
        return false;
      }
      // Any other condition rejects every object.
      return false;
    }
  }

  private class LocalSearchIterator implements Iterator {
    private Iterator external; 
    private Collection comparators;
    private IObject next;
    
    LocalSearchIterator(Iterator external, Collection comparators){
      this.external = external;
      this.comparators = comparators;
      next = null;
    }
    
    public void remove(){
      throw new RuntimeException("not implemented");
    }
    
    /**
     * Each call needs a preceding hasNext() that returned true; a second next() without it throws.
     */
    public Object next(){
      if (next != null){
        IObject nObj = next;
        next = null;
        return nObj;
      }else{
        throw new RuntimeException("hasNext() is not called");
      }
    }
    
    public boolean hasNext(){
      boolean b = true;
      // The match found is kept in next, so repeated hasNext() calls do not advance the underlying
      // iterator.
      if (next == null){
        b = false;
        while (external.hasNext()){
          IObject try2Next = (IObject)external.next();
          if (satisfyAll(try2Next)){
            b = true;
            next = try2Next;
            break;
          }
        }
      }
      return b;
    }
    
    private boolean satisfyAll(IObject target){
      Iterator it = comparators.iterator();
      while (it.hasNext()){
        Comparator c = (Comparator)it.next();
        if (!c.satisfy(target))
          return false;
      }
      return true;
    }
  }
}
