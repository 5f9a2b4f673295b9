package com.belmemex.forms.swt;

import com.belmemex.objectmanager.IObject;

/**
 * Represents a control builder of IObject type.
 * @see IControlBuilder
 * 
 *
 */
public interface IObjectControlBuilder extends IControlBuilder {
	
	/**
	 * Gets the IObject which is using for built an internal controls.
	 * @return The IObject object
	 */
	public IObject getObject();

}
