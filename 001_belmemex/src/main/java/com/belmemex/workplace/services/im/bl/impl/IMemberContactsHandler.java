/*
 * Callback for contact membership changes, with single-user and bulk forms for additions and
 * removals and a single-user form for updates.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.models.base.User;

import java.util.Collection;

public interface IMemberContactsHandler {
	void memberAdded(User user);
	
	void memberUpdated(User user);

	void membersAdded(Collection<User> users);

	void memberRemoved(User user);

	void membersRemoved(Collection<User> users);
}
