/*
 * A minimal message box with only an OK button, parented to the active workbench window's shell.
 * Callers must call setMessage and setTitle before open(), because the title is applied when the
 * shell is configured and the message when the dialog area is built. Pressing the button closes
 * the box.
 */
package com.belmemex.workplace.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class OkBox extends Dialog {
    private String message;
    private String title;

    public OkBox() {
        super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        setShellStyle(SWT.DIALOG_TRIM);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);

        // Uses whatever title was set before open(); a later setTitle has no effect on the visible
        // window.
        shell.setText(title);
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    protected Control createDialogArea(Composite parent) {
        // create a composite with standard margins and spacing
        Composite composite = (Composite)super.createDialogArea(parent);

        Label label = new Label(composite, SWT.CENTER);
        // The message must be set before open(), since the label is created only once here.
        label.setText(message);

        return composite;
    }

    protected void buttonPressed(int buttonId) {

        super.buttonPressed(buttonId);
        // Closes after any button, whatever its id.
        close();
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
