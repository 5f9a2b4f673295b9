/*
 * Writes the selected folder out to a directory the user picks. The tree passes its selection in
 * through setSelection, which keeps the first element as the folder, and both isEnabled and run
 * read that field. run opens a directory dialog, asks ObjectToFileConverterFactory for a converter
 * for the folder and has it write into the chosen path. Path symbol errors and other failures are
 * reported to the user.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.documents.IObjectToFileConverter;
import com.belmemex.workplace.ui.documents.ObjectToFileConverterFactory;
import com.belmemex.workplace.ui.exceptions.FilePathDisallowedSymbolsException;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Action copies content of the selected folder to a directory chosen in the file system.
 */
public class CopyToFolderAction extends FoldersTreeAction {
    
    /**
     * A null folder means nothing is selected and the action is disabled.
     */
    private Folder selectedFolder;
    
    public CopyToFolderAction(IDynamicSpaceAdapter dynamicSpaceAdapter) {
        super(dynamicSpaceAdapter);
        setText(WorkplacePlugin.getResourceString("CopyToFolderAction.title"));
    }

    /**
     * Asks for a target directory and converts the selected folder into it.
     */
    @Override
    public void run() {
        // With no folder selected, run does nothing.
        Folder selectedObject = getSelectedFolder();
        if (selectedObject != null) {
             Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
             DirectoryDialog dialog = new DirectoryDialog(shell);
             // Returns null when the dialog is cancelled, which ends the action.
             String path = dialog.open();
             if(path != null){
                IObjectToFileConverter objectToFileConverter = ObjectToFileConverterFactory.getObjectToFileConverter(selectedObject);
                // If no converter exists for this folder, nothing is written and no message is
                // shown.
                if(objectToFileConverter != null){
                    try {
                        objectToFileConverter.convertObjectToFile(new File(path));
                    } catch (FilePathDisallowedSymbolsException exc){
                        String title = WorkplacePlugin.getResourceString("CopyToFolderAction.error.title");
                        String message = MessageFormat.format(WorkplacePlugin.getResourceString("CopyToFolderAction.error.message"), exc.getFullPath());
                        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
                    } catch (Exception exc) {
                        WorkplacePlugin.handleException(
                            new DefaultBundlePropertiesGetter("com.belmemex.workplace.ui.actions.clipboard.ObjectBuffer").getBundleProperty("error.cannotCreateObjects"),
                            exc , true);
                    }
                }
            }
        }        
    }

    /**
     * Action is enabled when a folder is selected.
     */
    @Override
    public boolean isEnabled() {
        Folder selectedObject = getSelectedFolder();
        // Only checks that a folder is selected, not what it contains.
        return selectedObject != null;
    }

    public void setSelection(IStructuredSelection selection) {
        if (selection!=null && !selection.isEmpty()) {
            // Only the first element is used, and it must be a Folder or the cast fails.
            setSelectedFolder((Folder) selection.getFirstElement());
        } else {
            // A null or empty selection clears the folder, which disables the action.
            setSelectedFolder(null);
        }
    }

    public Folder getSelectedFolder() {
        return selectedFolder;
    }

    public void setSelectedFolder(Folder selectedFolder) {
        this.selectedFolder = selectedFolder;
    }
}
