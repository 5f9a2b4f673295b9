/*
 * Stores one option as a string key and a string value in the inherited property store, with no
 * owning-space id.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;

public class PersonalSpaceOption extends AObject {

	private static final long serialVersionUID = 3428010014942019715L;

	/**
	 * Returns a new PersonalSpaceOption from the connection, cast to that type.
	 */
	public static PersonalSpaceOption newDynamicSpaceOptionInstance(IConnection connection) {
		return (PersonalSpaceOption)connection.newObjectInstance(PersonalSpaceOption.class);
	}

	public String getKey() {
		return (String)getProperty("key");
	}

	public String getValue() {
		return (String)getProperty("value");
	}
	
	public void setKey(String key) {
		setProperty("key",key);
	}

	public void setValue(String value) {
		setProperty("value",value);
	}
}
