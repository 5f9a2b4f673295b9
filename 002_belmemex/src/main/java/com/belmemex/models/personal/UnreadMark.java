/*
 * Holds a single objectId string in the inherited property store, referring to another object by
 * id rather than by relation, and is created through the connection.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;

public class UnreadMark extends AObject {

	private static final long serialVersionUID = 7083824060945093371L;

	public static UnreadMark newUnreadMarkInstance(IConnection connection) {
		return (UnreadMark)connection.newObjectInstance(UnreadMark.class);
	}
	
	public String getObjectId() {
		return (String)getProperty("objectId");
	}

	public void setObjectId(String objectId) {
		setProperty("objectId", objectId);
	}
}
