/*
 * Typed wrapper over a generic property store: each accessor reads or writes one named property
 * through the inherited getProperty or setProperty and casts the stored value, with new instances
 * made by a connection.
 */
package com.belmemex.models.standard;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;

public class DiscussItem extends AObject {

	public static DiscussItem newDiscussItemInstance(IConnection connection) {
		return (DiscussItem) connection.newObjectInstance(DiscussItem.class);
	}

	public String getText() {
		return (String) getProperty("text");
	}

	public String getUserName() {
		return (String) getProperty("userName");
	}

	public void setText(String text) {
		setProperty("text", text);
	}

	public void setUserName(String userName) {
		setProperty("userName", userName);
	}

	/**
	 * Follows the DiscussionItems relation to its discussion end; Discussion reads the same
	 * relation from its items end.
	 */
	public Discussion getDiscussionByDiscussionItems() {
		return (Discussion) getObjectByRelation("DiscussionItems", "discussion");
	}

	public void setDiscussionByDiscussionItems(Discussion otherEnd) {
		setObjectByRelation("DiscussionItems", "discussion", otherEnd);
	}

}
