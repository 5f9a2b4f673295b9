/*
 * Turns a change record into a stored event through DBLayer when its operation is insert, update
 * or delete, and otherwise returns an unsaved event with id -1; the object-pair variant returns
 * null.
 */
package com.belmemex.changelogs.events;

import com.belmemex.changelogs.bl.IEventRegister;
import com.belmemex.changelogs.db.DBLayer;
import com.belmemex.changelogs.vobjects.Changes;
import com.belmemex.changelogs.vobjects.Event;
import com.belmemex.changelogs.vobjects.EventType;
import com.belmemex.changelogs.vobjects.Operation;
import com.belmemex.models.base.BObject;

public class ObjectChangeEventRegister implements IEventRegister {

	@Override
	public Event handleChange(final EventType eventType, final Changes changes) throws Exception {
		Event res = null;
		// Operation.DUMMY or any other operation falls to the id -1 branch; the operation must be
		// non-null or this call throws.
		if (changes.getOperation().equals(Operation.UPDATE) ||
			changes.getOperation().equals(Operation.DELETE) ||
			changes.getOperation().equals(Operation.INSERT)) {
			res = DBLayer.createEvent(eventType, changes);
		} else {
			res = new Event(-1);
		}

		return res;
	}

	@Override
	public Boolean handleChange(final BObject oldObj, final BObject newObj) throws Exception {
		return null;
	}

}
