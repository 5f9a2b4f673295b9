/*
 * Records an event only when a task's assignee moves from one set value to a different one,
 * reading the assignedTo entry of the change record through DBLayer.
 */
package com.belmemex.changelogs.events;

import com.belmemex.changelogs.bl.IEventRegister;
import com.belmemex.changelogs.db.DBLayer;
import com.belmemex.changelogs.vobjects.AttributeChange;
import com.belmemex.changelogs.vobjects.Changes;
import com.belmemex.changelogs.vobjects.Event;
import com.belmemex.changelogs.vobjects.EventType;
import com.belmemex.models.base.BObject;

public class TaskAssignedEventRegister implements IEventRegister {

	final static private String NONE = "-1";

	@Override
	public Event handleChange(final EventType eventType, final Changes changes) throws Exception {

		AttributeChange inAc = DBLayer.getAttributeChangeByAttrName(changes, TaskAttributeListProvider.ASSIGNEDTO_ATTR);

		// Old and new values must both be non-empty and not "-1", and they must differ. Old "12"
		// to new "15" creates an event, while "-1" to "15" or "12" to "12" returns an id -1 event.
		if (!NONE.equals(inAc.getNewValue()) &&
			inAc.getNewValue().length() != 0 &&
			(inAc.getOldValue().length() != 0 && !NONE.equals(inAc.getOldValue()) && !inAc.getOldValue().equals(inAc.getNewValue()))) {

			return DBLayer.createEvent(eventType, changes);

		} else {
			return new Event(-1);
		}
	}

	@Override
	public Boolean handleChange(final BObject oldObj, final BObject newObj) throws Exception {
		return null;
	}

}
