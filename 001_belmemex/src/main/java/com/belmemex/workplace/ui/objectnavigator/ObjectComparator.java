/*
 * Orders IObject instances by one named property for sorting in the navigator. compare reads the
 * property from both objects, ranks nulls through nullCompare, and compares Strings
 * case-insensitively with a case-sensitive tie-break. Other values are compared through a
 * compareTo method found by reflection, and the result is negated for descending order. Pairs that
 * are not both IObjects, and comparisons that fail, count as equal.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.objectmanager.IObject;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Object comparator class
 *
 */
public class ObjectComparator implements Comparator {
  public static final int SORT_DIRECTION_ASC = 1;
  public static final int SORT_DIRECTION_DESC = -1;
  
  protected String field;
  protected int direction;
  
  public ObjectComparator(String field) {
	  this(field, SORT_DIRECTION_ASC);
  }
  
  public ObjectComparator(String field, int direction) {
	  this.field = field;
	  this.direction = direction;
  }
  
  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(Object aObj, Object bObj) {
    int compareResult = 0;

    if (aObj instanceof IObject && bObj instanceof IObject) {      
      
      IObject aIObject = (IObject)aObj;
      IObject bIObject = (IObject)bObj;
      
      Object aPropVal = null;
      Object bPropVal = null;
      
      // A property that cannot be read is treated as null, so such objects sort together with the
      // null-valued ones.
      try {
    	  aPropVal = aIObject.getProperty(field);
      }
      catch (Exception e) {}
      
      try {
    	  bPropVal = bIObject.getProperty(field);
      }
      catch (Exception e) {}
      
      compareResult = nullCompare(aPropVal, bPropVal);
      
      // A result of -2 means both values are non-null and still need comparing.
      if(compareResult == -2) {
        	if(aPropVal instanceof String && bPropVal instanceof String) {
        		compareResult = simpleCompare(((String)aPropVal).toLowerCase(),((String)bPropVal).toLowerCase());
        		// For example, "apple" and "Apple" tie once lowercased, and String.compareTo then
        		// puts "Apple" first because 'A' (65) is below 'a' (97).
        		if(compareResult == 0) {
        			compareResult = simpleCompare(aPropVal, bPropVal);
        		}
        	} else {
        		compareResult = simpleCompare(aPropVal, bPropVal);
        	}
      }
      
      // Negating the result also moves nulls from first place to last.
      if(SORT_DIRECTION_DESC == direction) {
  		 compareResult = -compareResult;
  	  }      	  
    }

    return compareResult;
  }
  
  protected int simpleCompare(Object aObj, Object bObj) {

	int compareResult = 0;
    try {
		Method compareToMethod;
		try {
			// Looks first for a compareTo taking the exact runtime class of the second value, then
			// for one taking Object; a missing method, an invocation error or a non-Integer result
			// leaves the result at 0.
			compareToMethod = aObj.getClass().getMethod("compareTo", new Class[] {bObj.getClass()});
		} catch (NoSuchMethodException e) {
			compareToMethod = aObj.getClass().getMethod("compareTo", new Class[] {new Object().getClass()});
		}
		compareResult = (Integer)compareToMethod.invoke(aObj, new Object[] {bObj});
	}catch (Exception e) {}

	return compareResult;
}
  
protected int nullCompare(Object aObj, Object bObj) {
	// Returns -1 when only a is null, 1 when only b is null, 0 when both are null, and -2 when
	// neither is.
	int ret = -2;
    if (aObj == null) {
         ret = -1;
         if (bObj == null) {
             ret = 0;
         }
     } else if (bObj == null) {
         ret = 1;
     }
    
    return ret;
}
}
