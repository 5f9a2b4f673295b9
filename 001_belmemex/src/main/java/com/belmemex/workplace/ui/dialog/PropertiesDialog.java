/*
 * Shows an application-modal dialog that hosts a properties page for the current selection, with a
 * single Close button. createDialogArea picks the page: when the selection holds exactly one
 * AObject, the page comes from the adapter's properties page distributor for that object's class
 * descriptor, and the title gets the class caption as a prefix. Any other selection gets the plain
 * title. If no page was obtained, a DefaultPropertiesPage is used instead. The page is given the
 * adapter, builds its controls, then receives the selection, and close disposes it once the dialog
 * has really closed.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.models.base.AObject;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.IPropertiesPage;
import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/***
 *  Properties dialog
 */
public class PropertiesDialog extends Dialog {

	private static final String CLOSE_LABEL = WorkplacePlugin
			.getResourceString("CloseButton.label");
	private static final String CLOSE_TOOLTIP = WorkplacePlugin
			.getResourceString("CloseButton.tooltip");

	private Button buttonClose;
	private IStructuredSelection selection;
	private IDynamicSpaceAdapter dsAdapter;
	/**
	 * Stays null until createDialogArea runs; close checks for null before disposing it.
	 */
	private IPropertiesPage defaultPropertiePage;

	// constructor
	public PropertiesDialog(Shell parentShell, IDynamicSpaceAdapter dsAdapter,
			IStructuredSelection selection) {
		super(parentShell);
		// Blocks input to every window of the application while open and keeps the normal title
		// bar trim.
		setShellStyle(SWT.DIALOG_TRIM | 
					  SWT.APPLICATION_MODAL);
		this.selection = selection;
		this.dsAdapter = dsAdapter;

	}

	// create dialog area content
	protected Control createDialogArea(Composite parent) {

		// A null or empty selection falls through to the plain title and the default page.
		if (selection != null && selection.getFirstElement() != null) {
			if (selection.size() == 1) {
				if (selection.getFirstElement() instanceof AObject) {
					// look up the properties page for the selected object's class
					defaultPropertiePage = dsAdapter.getGlobalSpaceAdapter().getPropertiesPageDistributor().getPropertiesPage(
							((AObject) selection.getFirstElement())
									.getClassDescriptor());
				getShell().setText(
						((AObject) selection.getFirstElement())
								.getClassDescriptor().getCaption()
								+ " "
								+ WorkplacePlugin
										.getResourceString("PropertiesDialog.properties.label"));
				} else {
					getShell().setText(
							WorkplacePlugin
									.getResourceString("PropertiesDialog.properties.label"));
				}
			} else {
				getShell()
						.setText(
								WorkplacePlugin
										.getResourceString("PropertiesDialog.properties.label"));
			}
		} else {
			getShell().setText(
					WorkplacePlugin
							.getResourceString("PropertiesDialog.properties.label"));
		}
	
		
	// fall back to DefaultPropertiesPage if no specific page was found
	if (defaultPropertiePage==null)
		defaultPropertiePage=new DefaultPropertiesPage();
		
			// The adapter is handed over before the page builds its controls, and the selection
			// only after those controls exist.
			defaultPropertiePage.init(dsAdapter);
			Control createPageArea = defaultPropertiePage
			.createPageArea(parent);
			defaultPropertiePage.setSelection(selection);

		// separator between the page and the button bar
			Label titleBarSeparator = new Label(parent, SWT.SEPARATOR
					| SWT.HORIZONTAL);
			titleBarSeparator.setLayoutData(new GridData(
					GridData.FILL_HORIZONTAL));
		
		// The page's own control is the dialog area, so the separator below it sits between the
		// page and the button bar.
		return createPageArea;

	}

	// create button
	protected void createButtonsForButtonBar(Composite parent) {
		buttonClose = createButton(parent, IDialogConstants.CLOSE_ID,
				CLOSE_LABEL, true);
		buttonClose.setToolTipText(CLOSE_TOOLTIP);
		buttonClose.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Routes through the overridden close, so the page is disposed just as when the
				// dialog is closed any other way.
				close();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do
			}
		});
	}

	protected Point getInitialSize() {
		// Fixed 500 by 400 pixels, whatever the page's preferred size.
		return new Point(500, 400);
	}

	public boolean close() {

		// When super.close returns false the dialog stayed open, so the page is kept alive.
		boolean result = super.close();
		// dispose the page once the dialog is closed
		if (result && defaultPropertiePage != null)
			defaultPropertiePage.dispose();
		return result;

	}

}
