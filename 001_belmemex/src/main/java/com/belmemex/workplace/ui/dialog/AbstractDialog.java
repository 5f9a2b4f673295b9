/*
 * A base JFace dialog that looks up its visible text by key under a prefix that the subclass sets,
 * then shows standard message boxes with that text. A subclass must assign propertiesPrefix before
 * any lookup or prompt, otherwise the lookup throws IllegalStateException. Each prompt sets the
 * shell cursor back to the arrow before it opens its box, and a helper wires a browse button to a
 * directory chooser that writes the chosen path into a text field.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.util.MissingResourceException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractDialog extends Dialog {		

	protected String propertiesPrefix = null;

	protected AbstractDialog(Shell parentShell) {
		super(parentShell);
	}		

	/**
	 * A missing key is not an error, because the key itself is returned as the text. For example,
	 * an absent "saveTitle" shows "saveTitle" on screen.
	 */
	protected final String readDialogProperty(String propertyName) {		
		if (propertiesPrefix == null) {
			throw new IllegalStateException("properties prefix is not set");			
		}
		String result = null;
		try {
			result = DialogPropertiesHelper.getProperty(propertyName, this.propertiesPrefix);
		} catch (MissingResourceException e) {
			result = propertyName;
		}
		return result;
	}	

	protected void promptInformationDialog(String titleKey, String messageKey) {
		// The arrow cursor is set before the modal box opens, so any other cursor left on the
		// shell is replaced while the box is up.
		setCursor(SWT.CURSOR_ARROW);
		String title = readDialogProperty(titleKey);
		String message = readDialogProperty(messageKey);
		MessageDialog.openInformation(this.getShell(), title, message);		
	}

	protected void promptWarningDialog(String titleKey, String messageKey) {
		setCursor(SWT.CURSOR_ARROW);
		String title = readDialogProperty(titleKey);
		String message = readDialogProperty(messageKey);
		MessageDialog.openWarning(this.getShell(), title, message);		
	}

	protected void promptErrorDialog(String titleKey, String messageKey) {
		setCursor(SWT.CURSOR_ARROW);
		String title = readDialogProperty(titleKey);
		String message = readDialogProperty(messageKey);
		MessageDialog.openError(this.getShell(), title, message);		
	}	

	protected boolean promptQuestionDialog(String titleKey, String messageKey) {
		setCursor(SWT.CURSOR_ARROW);
		String title = readDialogProperty(titleKey);
		String message = readDialogProperty(messageKey);
		// Returns true only when the user answers yes.
		return MessageDialog.openQuestion(this.getShell(), title, message);		
	}

	protected void setCursor(int cursorStyle) {
		this.getShell().setCursor(this.getShell().getDisplay().getSystemCursor(cursorStyle));
	}

	protected void hookBrowseSelectionListener( Button browseButton, final StyledText inputField ) {
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The chooser starts at whatever path the field holds. A null result means the
				// user cancelled, and the field is left unchanged.
				DirectoryDialog dlDialog = new DirectoryDialog( getShell(), SWT.SINGLE );
				dlDialog.setFilterPath( inputField.getText());
				String folderName= dlDialog.open();
				if (folderName != null) {
					inputField.setText(folderName);
				}
			}
		});                
	}

	protected void showValidationError(String errorKey) {
		setCursor(SWT.CURSOR_ARROW);
		readDialogProperty(errorKey);
	}	

	protected void showInformationMessage(String keyMessage) {
		setCursor(SWT.CURSOR_ARROW);
		readDialogProperty(keyMessage);
	}	

}
