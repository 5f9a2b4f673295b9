/*
 * Keeps at most one User-change listener per dynamic space in a static map. register attaches a
 * ContactsMemberListener to the space's connection for the User class descriptor and records it;
 * unregister detaches the listener and forgets it. Each check-and-update runs under the map's
 * lock, so two concurrent registrations of one space cannot both attach.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.core.log.Logger;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Contact listener controller
 */
class ContactListenerController {
	private static final Logger log = Logger.getLogger(ContactListenerController.class);
	private static Map<DynamicSpace, IObjectChangeListener> listeners = new HashMap<DynamicSpace, IObjectChangeListener>();

	static boolean register(DynamicSpace dSpace,
			IMemberContactsHandlerProvider provider) {
		IConnection connection = dSpace.getConnection();
		IClassDescriptor userClassDescriptor = connection
				.getRepositoryDescriptor().getClassDescriptor(User.class);
		synchronized (listeners) {
			if (!listeners.containsKey(dSpace)) {
				ContactsMemberListener contactsListener = new ContactsMemberListener(
						dSpace, provider);
				connection.addObjectChangeListener(userClassDescriptor,
						contactsListener);
				listeners.put(dSpace, contactsListener);
				// True only for the call that attached a new listener; a space already in the map
				// yields false, and no second listener is added.
				return true;
			}
			else
				return false;
		}
	}

	static void unregister(DynamicSpace dSpace) {
		IConnection connection = dSpace.getConnection();
		synchronized (listeners) {
			if (listeners.containsKey(dSpace)) {
				// A space that was never registered is skipped silently.
				connection.removeObjectChangeListener(listeners.get(dSpace));
				listeners.remove(dSpace);
				log.debug("Unregister Space (removed):" + dSpace.getName());
			}
		}
	}
}
