/*
 * Modal yes/no question dialog parented to the active workbench window's shell. setTitle and
 * setMessage must be called before open, since configureShell reads the title and createDialogArea
 * reads the message. Yes is the default button. Pressing Yes sets the return code to SWT.YES, and
 * any button closes the dialog.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.workplace.util.DialogPropertiesHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Yes-No message box.
 */

public class YesNoBox extends Dialog
{

    private String message;
    private String title;

    /**
     * Constructor.
     */

    public YesNoBox()
    {
        super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().
                getShell());
        // Border, title bar and close box only, so the dialog cannot be resized.
        setShellStyle(SWT.BORDER | SWT.TITLE | SWT.CLOSE);

    }

    /**
     * Set message.
     *
     * @param message
     *            Message
     */

    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Configure shell.
     */

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        // Takes the title field as it is at this point; a later setTitle does not change an open
        // shell.
        newShell.setText(title);
    }

    /**
     * Buttons creation.
     */

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        String yesText = DialogPropertiesHelper.getProperty("button.yes",
                                                           "YesNoBox");
        String noText = DialogPropertiesHelper.getProperty("button.no",
                                                          "YesNoBox");
        // The true flag makes Yes the default button, so Enter answers yes.
        createButton(parent, IDialogConstants.YES_ID, yesText, true);
        createButton(parent, IDialogConstants.NO_ID,
                noText, false);
    }


    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super
                .createDialogArea(parent);
        Label text = new Label(composite, SWT.CENTER);
        // Uses the message field as it is when the contents are built.
        text.setText(message);
        return composite;
    }

    @Override
    protected void buttonPressed(int buttonId)
    {
        // JFace's buttonPressed only handles the OK and Cancel ids, so here the return code is set
        // for Yes only.
        super.buttonPressed(buttonId);
        if (buttonId == IDialogConstants.YES_ID)
        {
            setReturnCode(SWT.YES);
        }
        close();
    }

    /**
     * Set title.
     *
     * @param title
     *            Title
     */

    public void setTitle(String title)
    {
        this.title = title;
    }
}
