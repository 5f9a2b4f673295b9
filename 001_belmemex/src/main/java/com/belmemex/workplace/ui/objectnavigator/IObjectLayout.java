package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.swt.graphics.Image;

/**
 * Object layout for the object navigator
 *
 */
public interface IObjectLayout {
	
	/**
	 * Field names that start with an underscore denote built-in columns, as opposed to object
	 * properties.
	 */
	String FIELD_ICON = "_icon"; //$NON-NLS-1$
	
	String FIELD_TAG = "_tag"; //$NON-NLS-1$
	
	String FIELD_RESOURCE = "_resource"; //$NON-NLS-1$
	
	/**
	 * Width limit for the tag field.
	 */
	int FIELD_TAG_MAX_WIDTH = 200;
	
	/**
	 * Get allowed fields
	 * @return array of fields
	 */
	String[] getFields();

	/**
	 * Get field caption
	 * @param field
	 * @return
	 */
	String getFieldCaption(String field);

	/**
	 * Get image 
	 * @param element
	 * @param field
	 * @return
	 */
	Image getImage(Object element, String field);
	
	/**
	 * Get text
	 * @param element
	 * @param field
	 * @return
	 */
	String getText(Object element, String field);

	/**
	 * Dispose internal structures
	 */
	void dispose();
	
	/**
	 * Clear internal structures between objects updation
	 */
	void clear();
}
