/*
 * Event type record joining a Clazz with an EventHandler, carrying notification flags and a
 * monitoring switch. EventTypeRegistry caches instances by identityName, and its flag queries read
 * the red-mark, audio and balloon flags. Equality and hashing combine the inherited identity with
 * the clazz and handler.
 */
package com.belmemex.changelogs.vobjects;

public class EventType extends NamedIdentificator {



	private static final long serialVersionUID = -6133259292680276612L;
	/**
	 * All four flags start true; EventTypeRegistry's checkSettings reads the first three.
	 */
	private Boolean isAudio = true;
	private Boolean isBaloon = true;
	private Boolean isRedMark = true;
	private Boolean doMonitoring = true;
	private Clazz clazz = null;
	/**
	 * Cache key in EventTypeRegistry, assigned there as clazz_handler; it is separate from the
	 * display name, which is handler_clazz.
	 */
	private String identityName;
	private EventHandler eventHandler;

	public EventType(Integer id) {
		super(id);
	}

	public Boolean getIsAudio() {
		return isAudio;
	}
	public void setIsAudio(Boolean isAudio) {
		this.isAudio = isAudio;
	}
	public Boolean getIsBaloon() {
		return isBaloon;
	}
	public void setIsBaloon(Boolean isBaloon) {
		this.isBaloon = isBaloon;
	}
	public Boolean getIsRedMark() {
		return isRedMark;
	}
	public void setIsRedMark(Boolean isRedMark) {
		this.isRedMark = isRedMark;
	}

	public Clazz getClazz() {
		return clazz;
	}

	public void setClazz(Clazz clazz) {
		this.clazz = clazz;
	}

	public EventHandler getEventHandler() {
		return eventHandler;
	}

	public void setEventHandler(EventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * Keeps the hashCode contract with equals by folding in the same clazz and handler fields,
	 * multiplying by 31 at each step on top of the inherited hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((clazz == null) ? 0 : clazz.hashCode());
		result = prime * result
				+ ((eventHandler == null) ? 0 : eventHandler.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof EventType))
			return false;
		EventType other = (EventType) obj;
		if (clazz == null) {
			if (other.clazz != null)
				return false;
		} else if (!clazz.equals(other.clazz))
			return false;
		if (eventHandler == null) {
			if (other.eventHandler != null)
				return false;
		} else if (!eventHandler.equals(other.eventHandler))
			return false;
		return true;
	}

	public void setDoMonitoring(Boolean doMonitoring) {
		this.doMonitoring = doMonitoring;
	}

	public Boolean getDoMonitoring() {
		return doMonitoring;
	}

	public void setIdentityName(String identityName) {
		this.identityName = identityName;
	}

	public String getIdentityName() {
		return identityName;
	}
	
	/**
	 * Keeps the dot. "com.belmemex.models.standard.Task" gives ".Task". A name with no dot, or one
	 * that starts with a dot, gives "<Unknown>".
	 */
	public String getClazzShortName() {
		String res = "<Unknown>";
		if (clazz != null && clazz.getName() != null) {
			int idx = clazz.getName().lastIndexOf(".");
			if (idx > 0 && idx < clazz.getName().length()) {
				return clazz.getName().substring(idx);
			}
		}
		
		return res;
	}
}
