package com.belmemex.workplace.services;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;

public interface IClassDecorator {

	String getResourceType(com.belmemex.models.base.BObject obj);

	Image getResourceImage(com.belmemex.models.base.BObject obj);

	Image getResourceImage32(com.belmemex.models.base.BObject obj);

	String getPropertyValue(String propertyName, com.belmemex.models.base.BObject obj);

	/**
	 * Returns the foreground color for objects of this class.
	 * 
	 * @return foreground color
	 */
	Color getForegroundColor();

	/**
	 * Returns the cursor for objects of this class.
	 * 
	 * @return cursor
	 */
	Cursor getCursor();
	
	/**
	 * Releases the decorator's SWT resources. Image, Color and Cursor objects need explicit
	 * disposal.
	 */
	void dispose();

}
