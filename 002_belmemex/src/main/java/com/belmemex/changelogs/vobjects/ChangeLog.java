/*
 * Serializable view of one object's change: its id and name, who changed it and when, the
 * underlying Changes record, and one ChangeLogAttribute per attribute.
 */
package com.belmemex.changelogs.vobjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChangeLog implements Serializable{
	private static final long serialVersionUID = -7525699037852334763L;
	private String objectId = null;
	private String objectName = null;
	private List<ChangeLogAttribute> attributes = new ArrayList<ChangeLogAttribute>();
	private Date timestamp = null;
	/**
	 * Stays "[unknown]" unless a caller sets the author.
	 */
	private String changedBy = "[unknown]"; 

	private Changes change = null;

	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	/**
	 * Returns the live list, so entries added later through addChangeLogAttribute appear in it.
	 */
	public List<ChangeLogAttribute> getAttributes() {
		return attributes;
	}
	/**
	 * Keeps entries whose new value differs from the old one: "open" to "closed" stays and "open"
	 * to "open" is dropped. Each entry needs an AttributeChange with a non-null new value, or this
	 * throws.
	 */
	public List<ChangeLogAttribute> getChangedAttributes() {
		List<ChangeLogAttribute> res = new ArrayList<ChangeLogAttribute>();
		for(ChangeLogAttribute attr: attributes) {
			if(!(attr.getAttributeChange().getNewValue().equals(attr.getAttributeChange().getOldValue()))) {
				res.add(attr);
			}
		}
		return res;
	}
	public void setAttributes(List<ChangeLogAttribute> attributes) {
		this.attributes = attributes;
	}
	public void addChangeLogAttribute(ChangeLogAttribute cla) {
		attributes.add(cla);
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public String getChangedBy() {
		return changedBy;
	}


	public void setChangedBy(String changedBy) {
		this.changedBy = changedBy;
	}
	public void setChange(Changes change) {
		this.change = change;
	}
	public Changes getChange() {
		return change;
	}
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectName() {
		return objectName;
	}

}
