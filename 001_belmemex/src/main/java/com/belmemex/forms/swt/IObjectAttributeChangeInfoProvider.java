package com.belmemex.forms.swt;

import java.util.Date;

/**
 * Base interface which service for representation of  
 * {@link com.belmemex.changelogs.vobjects.ChangeLog}.    
 * 
 *
 */
public interface IObjectAttributeChangeInfoProvider {
	
	/**
	 * Gets the time of the {@link com.belmemex.changelogs.vobjects.ChangeLog}.
	 * 
	 * @return Time of the {@link com.belmemex.changelogs.vobjects.ChangeLog}.
	 */
	public Date getChangeTime();
	
	/**
	 * Gets name of user who moderated the attribute.
	 * 
	 * @return The name of modifier
	 */
	public String getModifierName();
	
	/**
	 * Gets the name of attribute which was modified.
	 * 
	 * @return The name of modified attribute.
	 */
	public String getAttributeName();
	
	/**
	 * Gets the value of the impaired attribute.
	 * 
	 * @return The attribute value.
	 */
	public String getAttributeValue();

}
