/*
 * Forwards User object changes on one dynamic space's connection to whatever handler the provider
 * returns at event time, ignoring the event when that handler is null. Removals and updates go
 * through processAfterChanged. Additions go through processBeforeChanging, and only for accounts
 * the space does not yet hold that differ from the local account from Personal.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.core.log.Logger;
import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;

public class ContactsMemberListener implements IObjectChangeListener {
	private static final Logger log = Logger.getLogger(ContactsMemberListener.class);
	private DynamicSpace dSpace = null;
	private IMemberContactsHandlerProvider contactsHandler = null;

	public ContactsMemberListener(DynamicSpace dSpace,
			IMemberContactsHandlerProvider contactsHandler) {
		this.dSpace = dSpace;
		this.contactsHandler = contactsHandler;
	}

	public void processAfterChanged(ObjectAfterChangeEvent event) {
		if ((event.getObject() instanceof User)) {
			User user = (User) event.getObject();

			// Action code 2 is routed to memberRemoved and code 1 to memberUpdated; any other code
			// does nothing here.
			if (event.getAction() == 2) {
				IMemberContactsHandler handler = this.contactsHandler
						.getHandler();
				if (handler != null) {
					log.debug("user: " + user.getBelmemexName()
							+ " removed from space: " + this.dSpace.getName());
					handler.memberRemoved(user);
				}
			}

			if (event.getAction() == 1) {
				IMemberContactsHandler handler = this.contactsHandler
						.getHandler();
				if (handler != null) {
					log.debug("user: " + user.getBelmemexName()
							+ " updated in space: " + this.dSpace.getName());
					handler.memberUpdated(user);
				}
			}
		}
	}

	public void processBeforeChanging(ObjectBeforeChangeEvent event) {
		if ((event.getObject() instanceof User)) {
			User user = (User) event.getObject();
			// A null result means dSpace holds no user with this account id, which is the
			// condition that lets memberAdded fire below.
			User existingUser = dSpace.getUserByAccountId(user.getAccountId());
			if (event.getAction() == 0 && existingUser == null
					&& user != null) {
				IMemberContactsHandler handler = this.contactsHandler
						.getHandler();
				if (handler != null) {
					// Changes to the local account's own User object are never reported.
					if (!Personal.getAccount().getAccountId()
							.equals(user.getAccountId())) {
						if (event.getAction() == 0) {
							log.debug("user: " + user.getBelmemexName()
									+ " added to: " + this.dSpace.getName());
							handler.memberAdded(user);
						} else if (event.getAction() == 2) {
							log.debug("FIX ME: if you see ME in log: user: "
									+ user.getBelmemexName()
									+ " removed from: " + this.dSpace.getName());
							handler.memberRemoved(user);
						}
					}
				}
			}
		}
	}
}
