/*
 * Event record linking a Changes to the EventType that produced it, with a handled flag. The event
 * registers return one with id -1 when nothing should be stored.
 */
package com.belmemex.changelogs.vobjects;

public class Event extends Identificator {

	private static final long serialVersionUID = -2912938772224421875L;
	private Changes changes;
	/**
	 * Null until set.
	 */
	private Boolean isHandled;
	private EventType eventType;

	public Event(Integer id) {
		super(id);
	}

	public void setChanges(Changes changes) {
		this.changes = changes;
	}

	public Changes getChanges() {
		return changes;
	}

	public void setIsHandled(Boolean isHandled) {
		this.isHandled = isHandled;
	}

	public Boolean getIsHandled() {
		return isHandled;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	public EventType getEventType() {
		return eventType;
	}

}
