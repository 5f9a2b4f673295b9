/*
 * Shows a list dialog of BObject-derived classes, with the given class selected at the start. One
 * ResourceContentProvider serves as both content and label provider, and the connection is the
 * input that fills it. The OK button is enabled only while the list has a selection. Its state is
 * set once when the buttons are created and then kept in step by a listener on the table viewer.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Resource selection dialog for DynamicSpace resources.
 */
public class ResourceSelectionDialog extends ListDialog {

	/**
	 * Constructor.
	 * @param parent Parent shell.
	 * @param connection Connection to Objectserver.
	 * @param selectedClass Initially selected class.
	 */
	public ResourceSelectionDialog(Shell parent, IConnection connection, IClassDescriptor selectedClass) {
		super(parent);
		                 
		ResourceContentProvider strcp = new ResourceContentProvider();
		this.setContentProvider(strcp);
		this.setLabelProvider(strcp);
		this.setInitialSelections(new Object[] {selectedClass});
		this.setInput(connection);
		this.setTitle(WorkplacePlugin.getResourceString("ResourceSelectionDialog.title"));
	    this.setMessage(WorkplacePlugin.getResourceString("ResourceSelectionDialog.message"));
	}

	
	protected Control createDialogArea(Composite container) {		
		Control dialogArea = super.createDialogArea(container);
		
		// The listener is added after super has built the table viewer. getButton can return null
		// before the button bar exists, hence the null check.
		this.getTableViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// disable OK Button if nothing is selected
				Button okButton = getButton(IDialogConstants.OK_ID);
				if (okButton != null) {
					okButton.setEnabled(!event.getSelection().isEmpty());
				}
			}
		});

		return dialogArea;
	}

	
	protected void createButtonsForButtonBar(Composite parent) {		
		super.createButtonsForButtonBar(parent);
		// enable the OK button only if something is selected
		Button okButton = getButton(IDialogConstants.OK_ID);
		if (okButton != null) {
			// Gives OK its starting state from whatever selection the list holds when the buttons
			// are made; with no selection, OK stays disabled until the user picks a class.
			okButton.setEnabled(!this.getTableViewer().getSelection().isEmpty());
		}
	}

}
