/*
 * Stores one option as a string key and a LongBinaryItem value, tied to a dynamicSpaceId string,
 * all three in the inherited property store and created through the connection.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.LongBinaryItem;

public class DynamicSpaceOption extends AObject {

	private static final long serialVersionUID = 5072856939586818000L;

	public static DynamicSpaceOption newDynamicSpaceOptionInstance(IConnection connection) {
		return (DynamicSpaceOption)connection.newObjectInstance(DynamicSpaceOption.class);
	}

	public String getDynamicSpaceId() {
		return (String)getProperty("dynamicSpaceId");
	}
	
	public String getKey() {
		return (String)getProperty("key");
	}

	/**
	 * The value is a LongBinaryItem rather than a String, unlike PersonalSpaceOption, so an option
	 * can carry binary content.
	 */
	public LongBinaryItem getValue() {
		return (LongBinaryItem)getProperty("value");
	}
	
	public void setDynamicSpaceId(String dynamicSpaceId) {
		setProperty("dynamicSpaceId",dynamicSpaceId);
	}

	public void setKey(String key) {
		setProperty("key",key);
	}

	public void setValue(LongBinaryItem value) {
		setProperty("value",value);
	}
}
