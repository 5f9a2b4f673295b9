package com.belmemex.workplace.ui;

import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.UnreadMarkManager;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Marks the selected elements as unread: puts an unread mark on the selected objects, on the
 * selected folders with their objects and sub folders, on every object and folder of the selected
 * dynamic spaces, and on all dynamic spaces of the selected global spaces.
 */
public class MarkUnreadAction extends MarkReadAction {

	public MarkUnreadAction() {
		this(null);
	}

	public MarkUnreadAction(IStructuredSelection selection) {
		super(selection);
		setText(WorkplacePlugin.getResourceString("MarkUnreadAction.name"));
	}

	/**
	 * Marks one object as unread.
	 * @param object the object
	 */
	@Override
	protected void markObject(IObject object) {
		if (!UnreadMarkManager.getInstance().hasUnreadMark(object)) {
			UnreadMarkManager.getInstance().addUnreadMark(object);
		}
	}
}
