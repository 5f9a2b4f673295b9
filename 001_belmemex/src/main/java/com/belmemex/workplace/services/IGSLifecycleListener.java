package com.belmemex.workplace.services;

public interface IGSLifecycleListener {
	
	/**
	 * Called by IGlobalSpace proxy manager when the new instance of IGlobalSpace proxy
	 * has been created 
	 * @param event - this event has the reference to the new object
	 */
	public void processCreate (final GSLifecycleEvent event);
	
	/**
	 * Called by IGlobalSpace proxy manager when some of its fields has been updated
	 * @param event - this event has the reference to the updated object
	 */
	public void processUpdate (final GSLifecycleEvent event);
	
	/**
	 * Called by IGlobalSpace proxy manager when global_space was deleted 
	 * @param event - this event has the reference to the deleted object
	 */
	public void processDelete (final GSLifecycleEvent event);

}
