/*
 * Exports rows of a table or tree control to a CSV file. run opens ExportGridDataDialog over a
 * GridDataExtractor for the control. It then passes the chosen charset and separators to
 * CSVGridDataExporter, writes the chosen elements to the chosen file, and reports success or
 * failure in a message box. The action is enabled only while the control is a Table or Tree with
 * at least one selected item. Text and image are looked up from plugin resources on each call
 * rather than stored.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.print.CSVGridDataExporter;
import com.belmemex.workplace.services.print.GridDataExtractor;
import com.belmemex.workplace.services.print.ICSVGridDataExporter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.ExportGridDataDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

public class ExportGridToCSVAction extends Action {
	private IShellProvider shellProvider;
	private Control control;

	/**
	 * Only the viewer's control is kept; the viewer itself is not referenced afterwards.
	 */
	public ExportGridToCSVAction(StructuredViewer treeViewer, IShellProvider shellProvider) {
		this.control = treeViewer.getControl();
		this.shellProvider = shellProvider;
	}

	public ExportGridToCSVAction(Control control, IShellProvider shellProvider) {
		this.control = control;
		this.shellProvider = shellProvider;
	}

	@Override
	public void run() {
		// Without a shell provider, or with a null or disposed shell, no dialog is shown and
		// nothing is exported.
		if(shellProvider == null) {
			return;
		}

		Shell shell = shellProvider.getShell();
		if(shell == null || shell.isDisposed()) {
			return;
		}

		GridDataExtractor srv = new GridDataExtractor(control, null);
		ExportGridDataDialog dlg = new ExportGridDataDialog(shell, srv);
		if(dlg.open() == Dialog.OK) {
			ICSVGridDataExporter gridExporter = new CSVGridDataExporter(dlg.getCharSet(), dlg.getFieldSeparator(), dlg.getTextSeparator());

			// change cursor to the hourglass
			Cursor cursor = shell.getCursor();
			// A new wait cursor is made for each export and disposed after the old cursor is
			// restored, because SWT cursors hold OS resources that must be freed explicitly.
			Cursor waitCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
			shell.setCursor(waitCursor);

			// The export runs synchronously on the UI thread. Its boolean result decides whether
			// the error or the success message is shown.
			boolean isExported = gridExporter.exportToCSV(dlg.getExportElements(), dlg.getSelectedFile());
			// restore cursor
			shell.setCursor(cursor);
			waitCursor.dispose();

			if(!isExported) {
				MessageDialog.openError(shell, WorkplacePlugin.getResourceString("ExportGridToCSVAction.dialog.error.title"), 
						WorkplacePlugin.getResourceString("ExportGridToCSVAction.dialog.error.message"));
			} else {
				MessageDialog.openInformation(shell, 
						WorkplacePlugin.getResourceString("ExportGridToCSVAction.dialog.success.title"), 
						WorkplacePlugin.getResourceString("ExportGridToCSVAction.dialog.success.message"));
			}
		}
	}

	@Override
	public boolean isEnabled() {
		boolean enabled = false;

		// A null control, or any control other than Table or Tree, leaves the action disabled.
		if(control != null) {
			if(control instanceof Table) {
				enabled = (((Table)control).getSelectionCount()>0);
			} else if(control instanceof Tree) {
				enabled = (((Tree)control).getSelectionCount()>0);
			}
		}
		return enabled;
	}

	public String getText() {
		return WorkplacePlugin.getResourceString("ExportGridToCSVAction.name");
	}

	public ImageDescriptor getImageDescriptor() {
		return ImageFactory.getImageDescriptor(WorkplacePlugin.getResourceString("ExportGridToCSVAction.image"));
	}
}
