/*
 * Action labeled from the plugin resources that selects every row of the given table viewer.
 */
package com.belmemex.workplace.ui.tableviewer;

import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;

public class SelectAllViewerRowsAction extends Action {
	
	private TableViewer tableViewer;

	public SelectAllViewerRowsAction(TableViewer tableViewer) {
		this.tableViewer = tableViewer;
		setText(WorkplacePlugin.getResourceString("SelectAllAction.label"));
	}

	@Override
	public void run() {
		tableViewer.getTable().selectAll();
		// Table.selectAll sends no selection events, so setting the viewer's selection again makes
		// it tell its listeners, such as a master and details view, about the new selection.
		tableViewer.setSelection(tableViewer.getSelection());
	}
}
