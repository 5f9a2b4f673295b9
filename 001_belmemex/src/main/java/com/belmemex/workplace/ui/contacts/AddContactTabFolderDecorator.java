/*
 * Adds an action button and a Cancel button under a tabbed dialog and ties the action button to
 * whichever tab is active. The constructor subscribes to availability events from every
 * action-capable tab builder, and each event enables or disables the action button. Pressing it
 * runs the active tab's action, which closes the shell on success or shows that tab's error text
 * on failure.
 */
package com.belmemex.workplace.ui.contacts;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class AddContactTabFolderDecorator extends DialogTabFolderDecorator
		implements IActionAvailabilityListener {
	private Button okButton;
	private String mainButtonText;

	/**
	 * Creates the decorator using the specified <code>decorator<code>. 
	 * The Button will have <b>Add Contact</b> as label.
	 * 
	 * 
	 * @param decorator
	 *            the base decorator
	 */
	public AddContactTabFolderDecorator(ITabFolderDecorator decorator) {
		this(decorator, "Add Contact");
	}

	/**
	 * Creates the decorator using the specified <code>decorator<code>. 
	 * The Button will have <code>buttonText<code> as label.
	 * 
	 * @param decorator
	 *            the base decorator
	 */
	public AddContactTabFolderDecorator(ITabFolderDecorator decorator,
			String buttonText) {
		super(decorator);
		this.mainButtonText = buttonText;
		registerActionListener(decorator.getBuilders(), this);
	}

	/**
	 * Adds no extra controls; the parent is returned unchanged.
	 */
	Composite buildAdditionalControls(Composite parent) {
		return parent;
	}

	/**
	 * Expects a parent with a GridLayout. Before each of the two buttons is created, the column
	 * count is raised by one, so the buttons sit side by side after any columns already there.
	 */
	public Composite decorateButtonsArea(Composite parent, final Shell shell) {
		((GridLayout) parent.getLayout()).numColumns++;

		okButton = new Button(parent, SWT.PUSH);
		if (mainButtonText != null) {
			okButton.setText(mainButtonText);
		} else {
			okButton.setText("Add Contact");
		}

		// The data values tag the buttons with the standard Window return codes.
		okButton.setData(new Integer(Window.OK));
		okButton.setLayoutData(GridDataFactory.fillDefaults().create());
		
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				boolean ok = performAction();
				if (ok) {
					closeShell(shell);
				}
			}
		});

		// Starts disabled until an action tab reports its action as available.
		okButton.setEnabled(false);

		((GridLayout) parent.getLayout()).numColumns++;
		Button cancelButton = new Button(parent, SWT.PUSH);
		cancelButton.setText(IDialogConstants.CANCEL_LABEL);
		cancelButton.setData(new Integer(Window.CANCEL));
		cancelButton.setLayoutData(GridDataFactory.fillDefaults().create());
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				closeShell(shell);
			}
		});
		return parent;
	}

	private void closeShell(Shell shell) {
		if (shell != null && !shell.isDisposed()) {
			shell.close();
		}
	}

	/**
	 * Needs decorateButtonsArea to have run first, since that is where okButton is set.
	 */
	public void availabilityChanged(IActionAvailabilityEvent event) {
		okButton.setEnabled(event.isAvailable());
	}

	/**
	 * Returns false without any message when no tab is active or the active tab has no action, so
	 * the dialog stays open. On failure the error dialog is parented on the button's shell, or on
	 * the active workbench window's shell if the button's shell is gone.
	 */
	private boolean performAction() {
		boolean result = false;
		ITabBuilder activeTabBuilder = getDecorator().getActiveTab();
		if (activeTabBuilder != null
				&& activeTabBuilder instanceof IActionTabBuilder) {
			IActionTabBuilder tabBuilder = (IActionTabBuilder) activeTabBuilder;
			result = tabBuilder.performAction();
			if (result == false) {
				Shell shell = okButton.getShell();
				if (shell == null || shell.isDisposed()) {
					shell = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell();
				}
				MessageDialog.openError(shell,
						tabBuilder.getErrorTitle(), tabBuilder.getErrorMessage());
			}
		}
		return result;
	}

	/**
	 * Builders that are not action tab builders are skipped and never affect the button.
	 */
	private void registerActionListener(List<ITabBuilder> builders,
			IActionAvailabilityListener listener) {
		for (ITabBuilder builder : builders) {
			if (builder instanceof IActionTabBuilder) {
				((IActionTabBuilder) builder)
						.addActionAvailabilityListener(listener);
			}
		}
	}
}
