/*
 * Decides whether the application may close by asking the user for confirmation when the
 * exit-prompt preference is set. exit() reads the plugin preference store, opens an OK/Cancel
 * dialog with a toggle and returns false only when the user does not press OK. A checked toggle
 * turns the preference off and saves it, so later exits skip the dialog.
 */
package com.belmemex.workplace.ui;

import com.belmemex.workplace.WorkplaceMessages;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * 
 * this class presents input dialog to the user while exiting the application
 */
public class ApplicationExit
{

    /**
     * Window whose shell parents the confirmation dialog; exit() needs a window that has a shell.
     */
    private IWorkbenchWindow window;

    /**
     * 
     * @param window
     *            {@link IWorkbenchWindow} instance
     */
    public ApplicationExit(IWorkbenchWindow window)
    {

        this.window = window;
    }

    /**
     * present the input dialog box
     * 
     * @return true or false
     */
    public boolean exit()
    {
        IPreferenceStore store = WorkplacePlugin.getDefault()
                .getPreferenceStore();
        // When the preference is false the dialog is skipped and exit() returns true at once.
        if (store
                .getBoolean("EXIT_PROMPT_ON_CLOSE_LAST_WINDOW")) //$NON-NLS-1$
        {
            String message;

            String productName = null;
            // Platform.getProduct() may return null, so the product name is optional.
            IProduct product = Platform.getProduct();
            if (product != null)
            {
                productName = product.getName();
            }

            // Without a product name the generic message0 text is used; otherwise the name is
            // formatted into message1.
            if (productName == null)
                message = WorkplaceMessages
                        .getString("PromptOnExitDialog.message0"); //$NON-NLS-1$
            else
                message = WorkplaceMessages.format(
                        "PromptOnExitDialog.message1", new Object[] //$NON-NLS-1$
                        { productName });

            MessageDialogWithToggle dialog = MessageDialogWithToggle
                    .openOkCancelConfirm(
                            window.getShell(),
                            WorkplaceMessages
                                    .getString("PromptOnExitDialog.shellTitle"), //$NON-NLS-1$
                            message,
                            WorkplaceMessages
                                    .getString("PromptOnExitDialog.choice"), //$NON-NLS-1$
                            false, null, null);

            // Cancel, or closing the dialog, gives a code other than OK_ID, which vetoes the exit.
            if (dialog.getReturnCode() != IDialogConstants.OK_ID)
                return false;

            // The toggle is read only after OK, so asking to stop prompting while cancelling is
            // not stored.
            if (dialog.getToggleState())
            {
                store
                        .setValue(
                                "EXIT_PROMPT_ON_CLOSE_LAST_WINDOW", //$NON-NLS-1$
                                false);
                // Saves the store so the turned-off prompt lasts beyond this session.
                WorkplacePlugin.getDefault().savePluginPreferences();

            }
        }
        return true;
    }

}
