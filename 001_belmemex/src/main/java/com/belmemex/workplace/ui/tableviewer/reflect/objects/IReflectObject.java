package com.belmemex.workplace.ui.tableviewer.reflect.objects;

import java.util.Map;

import org.eclipse.swt.graphics.Image;

/** 
 * Interface defining an object which can be used with the table viewer. 
 */
public interface IReflectObject {
	
	/**
	 * Reads the field named fieldId from element; setValue writes to this object instead.
	 */
	Object getValue(String fieldId, Object element);
	
	void setValue(String fieldId, Object value);
	
	/**
	 * @return mapping of the field names used for export
	 */
	Map<String, String> getExportFieldMapping();
	
	Image getImage(Object element, String fieldId, int index);

}
