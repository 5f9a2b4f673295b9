package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Action executed on the selected objects of a content provider.
 */
public interface IObjectActionDelegate {
	
	/**
	 * Execute a action in the objects.
	 * @param contentProvider - Object Content Provider.
	 * @param selection - Selection.
	 */
	public void run(IObjectsContentProvider contentProvider, IStructuredSelection selection);
}
