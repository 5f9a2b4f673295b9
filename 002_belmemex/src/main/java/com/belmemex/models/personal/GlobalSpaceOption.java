/*
 * Holds one option for a global space: a string key, a LongBinaryItem value and the globalSpaceId
 * that owns it, each in the inherited property store.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.LongBinaryItem;

public class GlobalSpaceOption extends AObject {

	private static final long serialVersionUID = 5749989255449025627L;

	public static GlobalSpaceOption newGlobalSpaceOptionInstance(IConnection connection) {
		return (GlobalSpaceOption)connection.newObjectInstance(GlobalSpaceOption.class);
	}

	/**
	 * The owning space is referenced only by its id string, with no relation accessor, so finding
	 * a space's options means filtering on this value.
	 */
	public String getGlobalSpaceId() {
		return (String)getProperty("globalSpaceId");
	}
	
	public String getKey() {
		return (String)getProperty("key");
	}

	public LongBinaryItem getValue() {
		return (LongBinaryItem)getProperty("value");
	}
	
	public void setGlobalSpaceId(String globalSpaceId) {
		setProperty("globalSpaceId",globalSpaceId);
	}

	public void setKey(String key) {
		setProperty("key",key);
	}

	public void setValue(LongBinaryItem value) {
		setProperty("value",value);
	}
}
