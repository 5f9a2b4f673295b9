package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * <code>IPaneChangedListener</code> interface
 */

public interface IPaneChangedListener {
	/**
	 * Called when an <code>IPane</code> is activated
	 * 
	 * @param pane the activated <code>IPane</code>
	 */
	public void partActivated(IPane pane) ;
	/**
	 * Called when the <code>IPane</code> selection has changed
	 * 
	 * @param pane the <code>IPane</code> whose selection has changed
	 * @param event the <code>SelectionChangedEvent</code>
	 */
	public void selectionChanged(IPane pane, SelectionChangedEvent event) ;
}
