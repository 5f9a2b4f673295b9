/*
 * Adds a per-row boolean flag to ObjectDataset, read through the name "selection"; all other names
 * go to the base class.
 */
package com.belmemex.objectmanager;

/** 
 * Extended implementation of Dataset iterator with selection flags
 */ 
public class ObjectDatasetEx extends ObjectDataset {

	public final static String SELECTION_FIELD_NAME = "selection";
	protected boolean[] selection;
	
    public ObjectDatasetEx(IObject[] collobjs, boolean[] selection){
      super(collobjs);
      this.selection = selection;
    }
  
  @Override
  public Object getValue(String attrOrRoleName){
    Object result = null;
    if(attrOrRoleName.equals(SELECTION_FIELD_NAME)){
    	// A null selection array, or a row beyond its length, reports FALSE.
    	if(selection != null && selection.length > point){
    		result = new Boolean(selection[point]);	
          }else result = Boolean.FALSE;
    }
    else result = super.getValue(attrOrRoleName);
    return result;
  }
}
