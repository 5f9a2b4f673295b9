/*
 * Wraps an IObjectAction as a JFace Action that is bound to a fixed content provider and
 * selection. The constructor copies the wrapped action's text, tooltip, description and image.
 * Both run and isEnabled forward to the wrapped action with the stored provider and selection, so
 * enablement is worked out again on each query.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.workplace.ui.actions.IObjectAction;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Global context menu Actions
 *
 */
public class InternalAdditionalAction extends Action {

	IObjectAction action;
	
	IStructuredSelection selection;
	
	IObjectsContentProvider objectsContentProvider;
	
	public InternalAdditionalAction(IObjectAction action, IObjectsContentProvider objectsContentProvider, IStructuredSelection selection) {
				
		this.action = action;
		// The selection is captured once, at construction, so later selection changes do not reach
		// this instance.
		this.selection = selection;
		this.objectsContentProvider = objectsContentProvider;
		setText(action.getText());
		setToolTipText(action.getToolTipText());
		setDescription(action.getDescription());
		setImageDescriptor(action.getImageDescriptor());
		
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.actions.IObjectAction#run(com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void run() {
		action.run(objectsContentProvider, selection);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#isEnabled()
	 */
	public boolean isEnabled() {
		return action.isEnabled(objectsContentProvider, selection);
	}
	
}
