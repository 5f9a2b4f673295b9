/*
 * Shows an information message dialog with a single OK button that tells the user to restart. The
 * default title and message are read once through DialogPropertiesHelper under "restart.default".
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.workplace.util.DialogPropertiesHelper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog asking user to restart applications
 * 
 */
public class RestartDialog extends MessageDialog {

    private static final String defaultTitle = DialogPropertiesHelper.getProperty("title",
                                                                                  "restart.default");
    private static final String defaultMessage = DialogPropertiesHelper.getProperty("message",
                                                                                    "restart.default");
    /**
     * Despite its name, this holds only the OK label, so button index 0 is OK.
     */
    private static final String[] yesNo = new String[] { IDialogConstants.OK_LABEL };

    public RestartDialog(Shell shell, String title, String message, boolean addDefault) {
        // With addDefault, the default text is appended directly to the caller's message with no
        // separator.
        super(shell,
              title,
              null,
              addDefault ? message + defaultMessage : message,
              MessageDialog.INFORMATION,
              yesNo,
              0);
    }

    public RestartDialog(Shell shell, String message, boolean addDefault) {
        this(shell, defaultTitle, message, addDefault);
    }

    public RestartDialog(Shell shell) {
        // With an empty message and addDefault true, only the default message is shown.
        this(shell, defaultTitle, "", true); //$NON-NLS-1$
    }
}
