/*
 * Notification carrying an EventData payload, which getAttach returns; both constructors mark it
 * to run automatically.
 */
package com.belmemex.workplace.services.notification;

import com.belmemex.changelogs.vobjects.EventData;
import com.belmemex.changelogs.vobjects.EventType;

public class EventNotification extends Notification{
	private EventData object;
	private static final long serialVersionUID = -8130432373221372590L;
	public EventNotification(String peerid, String scope, EventData object) {
		super(peerid, scope);
		this.object = object;
		setAutoRun(true);
	}
	public EventNotification(EventType type, EventData object) {
		// Passes the event type's name in the peer id position, with the fixed scope "LOCAL".
		super(type.getName(),"LOCAL");
		this.object = object;
		setAutoRun(true);
	}
	@Override
	public Object getAttach() {
		return object;
	}

}
