/*
 * Base for object action delegates whose run clears the unread mark of the first selected object.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.UnreadMarkManager;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Base action delegate that removes the unread mark of the first selected object
 */
public abstract class AbstractUnreadMarkObjectActionDelegate implements IObjectActionDelegate {

	public AbstractUnreadMarkObjectActionDelegate() {
		super();
	}

	public void run(IObjectsContentProvider objectsContentProvider, IStructuredSelection selection) {
		
		Object[] selectedObjects = selection.toArray();
		// Only element 0 is checked, and only an IObject that currently has an unread mark is
		// changed; an empty selection does nothing.
		if (selectedObjects.length > 0) {
			Object selObject = selectedObjects[0];
			if (selObject instanceof IObject) {
				if (UnreadMarkManager.getInstance().hasUnreadMark((IObject) selObject)) {
					UnreadMarkManager.getInstance().removeUnreadMark((IObject) selObject);
				}
			}
		}
		
	}

}
