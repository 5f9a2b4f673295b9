/*
 * Shows a modal JFace message box on the active workbench window. Its title and text come from a
 * CUDErrorType, whose strings are read from UI properties once when the enum loads, and its style
 * comes from the MessageDialogType.
 */
package com.belmemex.workplace.util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The Class CUDErrorHelper.
 */
public class CUDErrorHelper {
    
    /**
     * Open dialog.
     * 
     * @param type the message dialog type
     * @param errorType the action error type
     */
    public static void openDialog(MessageDialogType type, CUDErrorType errorType) {
        // Needs an active workbench window and the UI thread; otherwise getActiveWorkbenchWindow
        // returns null and this line throws.
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        String title = errorType.getTitle();
        String message = errorType.getMessage();
        
        switch (type) {
        case Error:
            MessageDialog.openError(shell, title, message);
            break;
            
        case Warning:
            MessageDialog.openWarning(shell, title, message);
            break;
            
        case Info:
            MessageDialog.openInformation(shell, title, message);
            break;

        case Confirm:
            // openConfirm returns the user's choice, but it is dropped here, so callers cannot
            // tell OK from Cancel.
            MessageDialog.openConfirm(shell, title, message);
            break;

        default:
            break;
        }
    }
}
