package com.belmemex.workplace.services;

public interface IDSLifecycleListener {
	
	/**
	 * Called by IDynamicSpace proxy manager when the new instance of IDynamicSpace proxy
	 * has been created 
	 * @param event - this event has the reference to the new object
	 */
	public void processCreate (final DSLifecycleEvent event);
	
	/**
	 * Called by IDynamicSpace proxy manager when some of its fields has been updated
	 * @param event - this event has the reference to the updated object
	 */
	public void processUpdate (final DSLifecycleEvent event);
	
	/**
	 * Called by IDynamicSpace proxy manager when IDynamicSpace proxy closed
	 * @param event - this event has the reference to the closed object
	 */
	public void processClose (final DSLifecycleEvent event);
	
	/**
	 * Called by IDynamicSpace proxy manager when the dynamic space was deleted 
	 * @param event - this event has the reference to the deleted object
	 */
	public void processDelete (final DSLifecycleEvent event);

}
