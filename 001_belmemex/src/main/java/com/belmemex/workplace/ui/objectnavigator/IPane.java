package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredViewer;

/**
 * Interface which should implement every pane
 *
 */
abstract class IPane {
	/**
	 * Pane viewer
	 * @return pane viewer
	 */
	public abstract StructuredViewer getViewer();

	/** 
	 * Get action by id
	 * @param id
	 * @return action instance
	 */
	public abstract IAction getAction(String id);
	
	/** 
	 * Objects are equals if they have the same viewers
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Panes are equal only when they share a non-null viewer. A pane with no viewer is never
		// equal to anything, not even itself.
		if (obj instanceof IPane) {
			return getViewer() != null && getViewer().equals(((IPane) obj).getViewer());
		}
		return false;
	}
	
}
