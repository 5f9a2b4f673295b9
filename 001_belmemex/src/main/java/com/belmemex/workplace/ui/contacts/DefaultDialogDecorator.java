/*
 * Adds an OK and a Cancel button to a dialog's button bar and leaves the shell as it is. The class
 * is abstract and implements neither the dialog-area part of the decorator contract, so each
 * subclass must supply that part. CustomInviteContactDialog calls the button method in place of
 * its default button creation.
 */
package com.belmemex.workplace.ui.contacts;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Class for adding default behavior when available on composites
 * 
 */
public abstract class DefaultDialogDecorator implements IDialogDecorator {

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.IDialogDecorator#decorateButtonsArea(org.eclipse.swt.widgets.Composite, org.eclipse.swt.widgets.Shell)
	 */
	public Composite decorateButtonsArea(final Composite parentArea,
			final Shell parentShell) {
		((GridLayout) parentArea.getLayout()).numColumns++;
		// Before each button is added, the grid layout gets one more column so the button sits in
		// the same row. The cast means the button bar's layout must be a GridLayout.
		Button okButton = new Button(parentArea, SWT.PUSH);
		okButton.setText(IDialogConstants.OK_LABEL);
		// The button stores its standard dialog ID as data, but no selection listener is attached
		// to it here.
		okButton.setData(new Integer(IDialogConstants.OK_ID));
		GridData data = GridDataFactory.fillDefaults().create();
		okButton.setLayoutData(data);
		((GridLayout) parentArea.getLayout()).numColumns++;
		Button cancelButton = new Button(parentArea, SWT.PUSH);
		cancelButton.setText(IDialogConstants.CANCEL_LABEL);
		cancelButton.setData(new Integer(IDialogConstants.CANCEL_ID));
		data = GridDataFactory.fillDefaults().create();
		cancelButton.setLayoutData(data);
		// Cancel closes the parent shell directly instead of going through the dialog's own button
		// handling.
		cancelButton.addSelectionListener(new SelectionAdapter() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				parentShell.close();
			}
		});
		return parentArea;
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.IDialogDecorator#decorateShell(org.eclipse.swt.widgets.Shell)
	 */
	public Shell decorateShell(Shell parentShell) {
		// Returns the same shell unchanged.
		return parentShell;
	}
}
