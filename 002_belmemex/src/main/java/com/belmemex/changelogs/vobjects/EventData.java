/*
 * Serializable holder grouping an event type, its change log and the event itself; all three
 * fields stay null until set.
 */
package com.belmemex.changelogs.vobjects;

import java.io.Serializable;

public class EventData implements Serializable {
	private static final long serialVersionUID = -5281929557796725461L;
	private EventType eventType = null;
	private ChangeLog changeLog = null;
	private Event event = null;
	
	public EventType getEventType() {
		return eventType;
	}
	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}
	public ChangeLog getChangeLog() {
		return changeLog;
	}
	public void setChangeLog(ChangeLog changeLog) {
		this.changeLog = changeLog;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public Event getEvent() {
		return event;
	}
	
	
}
