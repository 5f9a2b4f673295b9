/*
 * An action that selects, in the object from access$2, every element returned by getElements(null)
 * on the object from access$4.
 */
package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;

final class SelectAllAction extends Action {
	final ObjectsPane pane;

    SelectAllAction(ObjectsPane pane) {
        super();
        this.pane = pane;
    }
    
    public void run() {
    	ObjectsPane.access$2(pane).setSelection(new StructuredSelection(
					ObjectsPane.access$4(pane).getElements(null)));
	}
	
	/**
	 * Only defers to the inherited state, so setEnabled still controls this action.
	 */
	public boolean isEnabled() {
		return super.isEnabled();
	}

}
