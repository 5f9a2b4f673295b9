package com.belmemex.workplace.services.notification;

/**
 * Interface for Update Listeners who are interested in update events. 
 */
public interface IUpdateListener {

	/**
	 * Handle Update Event.
	 * @param event
	 */
	public void processUpdate(UpdateEvent event);
}
