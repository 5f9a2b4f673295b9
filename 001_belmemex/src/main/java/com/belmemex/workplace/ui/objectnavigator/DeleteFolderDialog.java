/*
 * Yes/No question dialog about deleting a folder's objects, with the folder name inserted into the
 * localized message. Yes, at index 0, is the default button, and open returns the index of the
 * pressed button.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class DeleteFolderDialog extends MessageDialog {

    private String folderName;

    public DeleteFolderDialog(Shell parentShell, String folderName) {
        super(parentShell, WorkplacePlugin.getResourceString("DeleteFolderDialog.title"), null, WorkplacePlugin.getResourceString("DeleteFolderDialog.deleteObjects", new String[] { folderName}), MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 0); //$NON-NLS-2$
        this.folderName = folderName;
    }
}
