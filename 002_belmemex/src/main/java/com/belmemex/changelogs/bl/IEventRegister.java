package com.belmemex.changelogs.bl;

import com.belmemex.changelogs.vobjects.Changes;
import com.belmemex.changelogs.vobjects.Event;
import com.belmemex.changelogs.vobjects.EventType;
import com.belmemex.models.base.BObject;

/**
 * Implemented by handler classes that BLLayer loads by name and creates with newInstance, so each
 * needs a public no-argument constructor.
 */
public interface IEventRegister {
	/**
	 * To handle the change for the given event type.
	 * 
	 * @param type
	 * @param change
	 * @return
	 */
	public Event handleChange(EventType type, Changes change)  throws Exception;
	
	public Boolean handleChange(BObject oldContent, BObject newContent) throws Exception;
}
