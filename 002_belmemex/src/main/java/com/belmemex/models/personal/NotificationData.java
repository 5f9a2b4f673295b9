/*
 * Pairs a string key with a LongBinaryItem payload in the inherited property store and is created
 * through the connection's factory.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.LongBinaryItem;

public class NotificationData extends AObject {
	
	private static final long serialVersionUID = 4072749998126474265L;

	public static NotificationData newNotificationDataInstance(IConnection connection) {
		return (NotificationData)connection.newObjectInstance(NotificationData.class);
	}

	/**
	 * The cast fails if anything other than a LongBinaryItem is stored under data.
	 */
	public LongBinaryItem getData() {
		return (LongBinaryItem)getProperty("data");
	}
	
	public String getKey() {
		return (String)getProperty("key");
	}

	public void setData(LongBinaryItem data) {
		setProperty("data",data);
	}

	public void setKey(String key) {
		setProperty("key",key);
	}
}
