/*
 * Holds one attribute's old and new value, as strings, for a single recorded change. Its id,
 * equality and hash code come from Identificator, so two instances count as equal by id alone. The
 * attribute and the owning Changes are set after construction.
 */
package com.belmemex.changelogs.vobjects;

/**
 * Old and new value of one attribute in one recorded change (a row of attribute_change).
 */
public class AttributeChange extends Identificator {

	private static final long serialVersionUID = 1L;
	private Attribute attribute = null;
	private Changes changes = null;
	/**
	 * Both values are kept as plain strings and stay null until they are set.
	 */
	private String oldValue = null;
	private String newValue = null;

	public AttributeChange(Integer id) {
		super(id);
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}

	public void setChanges(Changes changes) {
		this.changes = changes;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

}
