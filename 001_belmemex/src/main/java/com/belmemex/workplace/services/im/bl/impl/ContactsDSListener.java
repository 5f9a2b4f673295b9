/*
 * Keeps a contacts handler informed of dynamic-space lifecycle events. On create it registers a
 * member listener and reports all current users as added; on delete it reports them as removed and
 * then unregisters. The handler is a static field shared by every instance; while it is null,
 * registration still happens but nothing is reported.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.core.log.Logger;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.workplace.services.DSLifecycleEvent;
import com.belmemex.workplace.services.IDSLifecycleListener;

public class ContactsDSListener implements IDSLifecycleListener,
		IMemberContactsHandlerProvider {
	private static final Logger log = Logger.getLogger(ContactsDSListener.class);
	private static IMemberContactsHandler cHandler = null;

	public void processCreate(DSLifecycleEvent event) {
		DynamicSpace space = event.getDSAdapter().getDynamicSpace();
		// Users are announced only when this call newly registered the space, so a repeated create
		// event does not announce them twice.
		if (ContactListenerController.register(space, this))
			if (this.getHandler() != null) {
				log.debug("New Space created: " + space.getName());
				this.getHandler().membersAdded(space.getUsers());
			}
	}

	public void processDelete(DSLifecycleEvent event) {
		if (this.getHandler() != null) {
			DynamicSpace space = event.getDSAdapter().getDynamicSpace();
			log.debug("Space deleted: " + space.getName());
			// Removal is reported before unregistering, while the space's users are still read
			// from the event.
			this.getHandler().membersRemoved(space.getUsers());
		}
		ContactListenerController.unregister(event.getDSAdapter()
				.getDynamicSpace());
	}

	public void processUpdate(DSLifecycleEvent event) {
	}

	public void processClose(DSLifecycleEvent event) {
	}

	public static void setHandler(IMemberContactsHandler handler) {
		cHandler = handler;
	}

	public IMemberContactsHandler getHandler() {
		return cHandler;
	}

}
