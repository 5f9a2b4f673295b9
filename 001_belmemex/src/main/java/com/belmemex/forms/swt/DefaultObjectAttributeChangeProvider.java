package com.belmemex.forms.swt;

import java.util.Date;

/**
 * Implementation of {@link IObjectAttributeChangeInfoProvider} which is used for
 * representation of change attribute log on detailed view.
 * 
 *
 */
public class DefaultObjectAttributeChangeProvider implements IObjectAttributeChangeInfoProvider {
	
	/** Time of change. */
	private Date changeTime;
	/** Attribute name. */
	private String attributeName;
	/** The change modifier user name. */
	private String modifierName;
	/** Attribute value. */
	private String attributeValue;

	/**
	 * Creates an new {@link DefaultObjectAttributeChangeProvider}.
	 * 
	 * @param attrName The attribute name.
	 * @param modTime The time of modification.
	 * @param modifierName The name of user who changed the attribute.
	 * @param value The attribute value.
	 */
	public DefaultObjectAttributeChangeProvider(String attrName, Date modTime, String modifierName, String value) {
		// Values are stored as given, with no null checks, and the Date reference stays shared
		// with the caller.
		this.attributeName = attrName;
		this.changeTime = modTime;
		this.modifierName = modifierName;
		this.attributeValue = value;
	}
	
	@Override
	public Date getChangeTime() {
		// This is the same Date instance that was passed in, so later changes to it show here.
		return changeTime;
	}

	@Override
	public String getAttributeName() {
		return attributeName;
	}

	@Override
	public String getModifierName() {
		return modifierName;
	}

	@Override
	public String getAttributeValue() {
		return attributeValue;
	}

}
