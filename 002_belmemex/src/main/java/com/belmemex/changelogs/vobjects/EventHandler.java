/*
 * Named, numbered handler record with an optional short name; EventTypeRegistry builds type names
 * and identity names from its name.
 */
package com.belmemex.changelogs.vobjects;

public class EventHandler extends NamedIdentificator {

	private String shortName = null;

	public EventHandler(Integer id) {
		super(id);
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() {
		return shortName;
	}

}
