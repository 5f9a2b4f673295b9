package com.belmemex.workplace.ui;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Marks all dynamic spaces of the selected global spaces as unread.
 */
public class MarkGSUnreadAction extends MarkUnreadAction {

	public MarkGSUnreadAction(IStructuredSelection selection) {
		super(selection);
		setText(WorkplacePlugin.getResourceString("MarkGSUnreadAction.name"));
	}
}
