/*
 * Pairs an Attribute with its AttributeChange as one ChangeLog entry. Both start null, and
 * ChangeLog.getChangedAttributes needs the change set before it runs.
 */
package com.belmemex.changelogs.vobjects;

import java.io.Serializable;

public class ChangeLogAttribute implements Serializable {
	private static final long serialVersionUID = 6804048506693341716L;
	private Attribute attribute = null;
	private AttributeChange attributeChange = null;
	
	public Attribute getAttribute() {
		return attribute;
	}
	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}
	public AttributeChange getAttributeChange() {
		return attributeChange;
	}
	public void setAttributeChange(AttributeChange attributeChange) {
		this.attributeChange = attributeChange;
	}
	
}
