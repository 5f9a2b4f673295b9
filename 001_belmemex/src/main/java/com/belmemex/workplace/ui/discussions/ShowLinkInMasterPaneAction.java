/*
 * Shows a linked object in its navigator location. The object comes from an id string or is given
 * directly. run reports an information message when the object could not be resolved and continues
 * only if the open SWT form closes. For a BObject it picks a folder, either the only one or one
 * chosen in a dialog, then that folder's first dynamic space. Any other AObject uses its own first
 * dynamic space with no folder. OpenObjectAction then does the opening.
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.forms.swt.SWTForm;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.BusinessFormManager;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.OpenObjectAction;
import com.belmemex.workplace.ui.objectnavigator.FolderSelectionDialog;

import java.util.Collection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class ShowLinkInMasterPaneAction extends Action {

    private AObject object;

    private IDynamicSpaceAdapter dynamicSpaceAdapter;

    public ShowLinkInMasterPaneAction(IDynamicSpaceAdapter dynamicSpaceAdapter, String objectId) {

        this.dynamicSpaceAdapter = dynamicSpaceAdapter;

        // A failed parse or lookup leaves object null, which run reports to the user instead of
        // ignoring.
        try {
            object = (AObject) dynamicSpaceAdapter.getConnection().getByObjectId(ObjectId.fromString(objectId));
        } catch (Exception e) {
            //DO NOTHING
        }
    }

    public ShowLinkInMasterPaneAction(IDynamicSpaceAdapter dynamicSpaceAdapter, AObject object) {
        this.object = object;
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
    }

    public void run() {
        if (object == null) {
            MessageDialog.openInformation(PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getShell(), 
                    WorkplacePlugin.getResourceString("ShowLinkInMasterPaneAction.errorTitle"), 
                    WorkplacePlugin.getResourceString("ShowLinkInMasterPaneAction.errorMessage"));
            return;
        }
        if (dynamicSpaceAdapter != null) {
            boolean canClose = true;
            SWTForm swtForm = BusinessFormManager
                    .getSWTForm(PlatformUI.getWorkbench()
                            .getActiveWorkbenchWindow());
            if (swtForm != null) {
                // Only the boolean result is used here; a false result stops the action.
                canClose = swtForm.close(false, true);
            }
            if (canClose) {
                if (object instanceof BObject) {
                    Collection folders = ((BObject)object).getFolders();
                    // A BObject that belongs to no folder ends here without any message.
                    if (folders != null && folders.size() > 0){
                        Folder folder = null;
                        // With exactly one folder it is used without asking; with two or more, the
                        // user chooses in FolderSelectionDialog.
                        if (folders.size() == 1) {
                            folder = (Folder)folders.toArray()[0];
                        }
                        else {
                            FolderSelectionDialog dialog = new FolderSelectionDialog(
                                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), folders);
                            // Cancel or an empty result leaves folder null, so nothing is opened.
                            // When several folders are selected, only the first is used.
                            if (dialog.open() == org.eclipse.jface.dialogs.Dialog.OK && dialog.getResult().length != 0) {
                                folder = (Folder)dialog.getResult()[0];
                            }
                        }

                        if (folder != null) {
                            Collection dynamicSpaces = folder.getDynamicSpaces();
                            if (dynamicSpaces != null && dynamicSpaces.size() > 0){
                                // The first element in the collection's iteration order is taken;
                                // with several dynamic spaces, the choice depends on that order.
                                DynamicSpace dynamicSpace = (DynamicSpace)dynamicSpaces.toArray()[0];
                                new OpenObjectAction(dynamicSpace, folder, object).run();
                            }
                        }
                    }
                    
                } else {
                    Collection dynamicSpaces = object.getDynamicSpaces();
                    if (dynamicSpaces != null && dynamicSpaces.size() > 0){
                        DynamicSpace dynamicSpace = (DynamicSpace)dynamicSpaces.toArray()[0];
                        // A null folder is passed because non-BObject objects are opened straight
                        // from their dynamic space.
                        new OpenObjectAction(dynamicSpace, null, object).run();
                    }
                }
            }
        }
    }
}
