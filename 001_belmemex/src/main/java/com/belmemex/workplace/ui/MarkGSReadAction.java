package com.belmemex.workplace.ui;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Marks all dynamic spaces of the selected global spaces as read.
 */
public class MarkGSReadAction extends MarkReadAction {

	public MarkGSReadAction(IStructuredSelection selection) {
		super(selection);
		setText(WorkplacePlugin.getResourceString("MarkGSReadAction.name"));
	}
}
