/*
 * Monitored class record, built from an id or a name, holding its attributes, an integer disabled
 * flag and a retention period in days.
 */
package com.belmemex.changelogs.vobjects;

import java.util.ArrayList;
import java.util.List;

public class Clazz extends NamedIdentificator {

	private static final long serialVersionUID = 2522043944986442495L;
	/**
	 * 0 by default; stored as a number, not a Boolean.
	 */
	private Integer disabled = 0;
	private List<Attribute> attributes = new ArrayList<Attribute>();
	private Integer ttlDays = 90;// Time to live for monitored Objects

	public Clazz(Integer id) {
		super(id);
	}

	public Clazz(String name) {
		super(name);
	}

	/**
	 * Returns the live list; setAttributes replaces it outright.
	 */
	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public Integer getDisabled() {
		return disabled;
	}

	public void setDisabled(Integer disabled) {
		this.disabled = disabled;
	}

	public void setTtlDays(Integer ttlDays) {
		this.ttlDays = ttlDays;
	}

	public Integer getTtlDays() {
		return ttlDays;
	}

}
