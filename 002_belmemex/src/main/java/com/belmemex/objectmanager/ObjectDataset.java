/*
 * Cursor over an array of IObjects that exposes values of the current row by attribute name. The
 * cursor starts before the first row, so next() must be called before getValue reads anything.
 */
package com.belmemex.objectmanager;

import java.util.Collection;

/** 
 * Implementation of DatasetIterator interface over Collection of IObject's 
 */ 
public class ObjectDataset implements DatasetIterator {

  protected IObject[] icebergObjects;
  
  public ObjectDataset(IObject[] icebergObjects) {
    this.icebergObjects = icebergObjects;
  }
  
  /**
   * The collection is copied into the array in the collection's iteration order.
   */
  public ObjectDataset(Collection collobjs) {
    this.icebergObjects = new IObject[collobjs.size()];
    collobjs.toArray(this.icebergObjects);
  }  
  
  protected int point = -1;

  public Object getValue(String attrOrRoleName){
    Object result = null;
    if (icebergObjects != null && icebergObjects.length > point){
      // The name "id" returns the object ID rather than a property.
      if( attrOrRoleName.equals("id"))result = icebergObjects[point].getId();	
      else{
    	if(attrOrRoleName.indexOf('.') < 0)result = icebergObjects[point].getProperty(attrOrRoleName);
    	else {
    		// "relation.role" form: value is the related object's string representation
    		String rellistName = attrOrRoleName.substring(0, attrOrRoleName.indexOf('.'));
    		// The name is split at its first dot, e.g. "owner.user" gives relation "owner" and
    		// role "user".
    		String rolelistName = attrOrRoleName.substring(attrOrRoleName.indexOf('.') + 1);
    		result = icebergObjects[point].getObjectByRelation(rellistName, rolelistName).toString();
    	}
      }
    }
    return result;
  }
  
  public void remove(){
  }
  
  public boolean hasNext(){
    return (icebergObjects != null && icebergObjects.length > point + 1);
  }
  
  public Object next(){
    IObject result = null;
    // The cursor advances even past the end, and null is then returned.
    point++;
    if(icebergObjects != null && icebergObjects.length > point){
      result = icebergObjects[point];
    }
    return result;
  }
  
  public boolean isEmpty(){
    return (icebergObjects.length <= 0);
  }
}
