package com.belmemex.workplace.services;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.objectmanager.IObject;

/**
 * Tells an {@link IUnreadMarkChangeListener} that the unread mark of an object was set or
 * cleared.
 */
public class UnreadMarkEvent {

	/**
	 * The object whose mark changed.
	 */
	private IObject object;

	/**
	 * The dynamic space the object was reached through; may be null.
	 */
	private DynamicSpace dynamicSpace;

	/**
	 * Creates the event.
	 * 
	 * @param object
	 *            the object whose mark changed
	 * @param dynamicSpace
	 *            the dynamic space of the object's connection
	 */
	public UnreadMarkEvent(IObject object, DynamicSpace dynamicSpace) {
		this.object = object;
		this.dynamicSpace = dynamicSpace;
	}

	/**
	 * Returns the object whose mark changed.
	 * 
	 * @return the object
	 */
	public IObject getObject() {
		return object;
	}

	/**
	 * Returns the dynamic space of the object.
	 * 
	 * @return the dynamic space, or null for an object outside any dynamic space
	 */
	public DynamicSpace getDynamicSpace() {
		return dynamicSpace;
	}
}
