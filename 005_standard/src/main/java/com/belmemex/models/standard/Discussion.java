/*
 * Discussion object with a subject property and a many-valued link to its items, kept through the
 * DiscussionItems relation whose other end DiscussItem reads as discussion.
 */
package com.belmemex.models.standard;

import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IConnection;

import java.util.Collection;

public class Discussion extends BObject {

	public static Discussion newDiscussionInstance(IConnection connection) {
		return (Discussion) connection.newObjectInstance(Discussion.class);
	}

	public String getSubject() {
		return (String) getProperty("subject");
	}

	public void setSubject(String subject) {
		setProperty("subject", subject);
	}

	/**
	 * Returns a raw Collection, so callers cast each element; the add and remove methods accept
	 * only DiscussItem.
	 */
	public Collection getItemsByDiscussionItems() {
		return getObjectsByRelation("DiscussionItems", "items");
	}

	public void addItemsByDiscussionItems(DiscussItem otherEnd) {
		addObjectByRelation("DiscussionItems", "items", otherEnd);
	}

	public void removeItemsByDiscussionItems(DiscussItem otherEnd) {
		removeObjectByRelation("DiscussionItems", "items", otherEnd);
	}

}
