package com.belmemex.workplace.ui.discussions;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;

import java.util.Date;

/**
 * A message of a discussion. The discussion item class comes with the deployed business model,
 * so the workplace works on the model object through this wrapper, which reads and writes its
 * properties by name.
 */
public class DiscussItem extends AObject {

	private static final long serialVersionUID = 1L;

	/** Full name of the discussion item class in the business model. */
	public static final String CLASS_NAME = "com.belmemex.models.standard.DiscussItem";

	/**
	 * Creation time set on this side only, for display and sorting; null while the stored value
	 * is used.
	 */
	private Date creationTime;

	/**
	 * Creates a new, not yet stored discussion item in the given connection.
	 * @param connection connection of the dynamic space
	 * @return the wrapped new item
	 */
	public static DiscussItem newDiscussItemInstance(IConnection connection) {
		IObject object = connection.newObjectInstance(
				connection.getRepositoryDescriptor().getClassDescriptor(CLASS_NAME));
		return wrapDiscussItemInstance(object);
	}

	/**
	 * Wraps an object of the discussion item class.
	 * @param object the model object, may be null
	 * @return the wrapper, the object itself if it is one already, or null for null
	 */
	public static DiscussItem wrapDiscussItemInstance(IObject object) {
		if (object == null) {
			return null;
		}
		if (object instanceof DiscussItem) {
			return (DiscussItem) object;
		}
		DiscussItem item = new DiscussItem();
		item.setEnclosedIObject(object);
		return item;
	}

	public String getText() {
		return (String) getProperty("text");
	}

	public void setText(String text) {
		setProperty("text", text);
	}

	public String getUserName() {
		return (String) getProperty("userName");
	}

	public void setUserName(String userName) {
		setProperty("userName", userName);
	}

	/**
	 * @return the time set by setCreationTime, or else the stored creation time
	 */
	public Date getCreationTime() {
		if (creationTime != null) {
			return creationTime;
		}
		return super.getCreationTime();
	}

	/**
	 * Sets the time shown and sorted by; the stored creation time is left as it is.
	 */
	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * @return the discussion this item belongs to
	 */
	public IObject getDiscussionByDiscussionItems() {
		return getObjectByRelation("DiscussionItems", "discussion");
	}

	public void setDiscussionByDiscussionItems(IObject discussion) {
		setObjectByRelation("DiscussionItems", "discussion", discussion);
	}

}
