/*
 * Starts drags from an object viewer. dragStart publishes the viewer selection through the shared
 * BelmemexLocalSelectionTransfer, along with the viewer's folder when it shows one, and exports
 * each selected object to a file in a new temporary folder. dragSetData hands those file paths to
 * the drop target, and dragFinished may delete them. The drop listeners read the shared transfer
 * state, and FolderDropListener cleans up the temp root registered here.
 */
package com.belmemex.workplace.ui.dnd;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.documents.IObjectToFileConverter;
import com.belmemex.workplace.ui.documents.ObjectToFileConverterFactory;
import com.belmemex.workplace.ui.exceptions.FilePathDisallowedSymbolsException;
import com.belmemex.workplace.ui.objectnavigator.FolderObjectsContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.ui.PlatformUI;

public class ObjectDragListener extends DragSourceAdapter {
    
    /**
     * Directory under java.io.tmpdir that holds one subfolder per drag.
     */
    public static final String DRAGDIRECTORY = "DragTemp";
    
    private StructuredViewer viewer;
    
    /**
     * Files exported by the current drag: filled in dragStart, read by dragSetData, emptied in
     * dragFinished.
     */
    private List<File> dragFiles;
    
    public ObjectDragListener(StructuredViewer viewer, IDynamicSpaceAdapter dynamicSpaceAdapter) {
        super();
        dragFiles = new ArrayList<File>();
        this.viewer = viewer;
    }
    
    @Override
    public void dragStart(DragSourceEvent event) {
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        // The selection is published before any export, so in-application drop targets see it even
        // when file conversion fails.
        BelmemexLocalSelectionTransfer.getInstance().setSelection(selection);
        if (viewer.getContentProvider() instanceof FolderObjectsContentProvider) {
            BelmemexLocalSelectionTransfer.getInstance()
                    .setSourceFolder(
                        ((FolderObjectsContentProvider) viewer.getContentProvider()).getFolder());
        }
        /*
         * Fill the string array with files from selected objects
         */
        dragFiles.clear();
        // Each drag gets a subfolder named by the current millisecond count, so separate drags
        // share a folder only if they start in the same millisecond.
        File folder = new File(System.getProperty("java.io.tmpdir") + File.separator + DRAGDIRECTORY //$NON-NLS-1$
                + File.separator + System.currentTimeMillis());
        if (!folder.exists())
            folder.mkdirs();
        for (Iterator it = selection.iterator(); it.hasNext();) {
            // Every selected element is cast to BObject, so a selection holding anything else
            // throws ClassCastException here.
            BObject object = (BObject) it.next();
            IObjectToFileConverter objectToFileConverter = ObjectToFileConverterFactory
                .getObjectToFileConverter(object);
            // Objects without a converter travel only through the local transfer. A null result,
            // or a file that does not exist, is also left out of dragFiles.
            if (objectToFileConverter != null) {
                try {
                    File file = objectToFileConverter.convertObjectToFile(folder);
                    if ((file != null) && file.exists()) {
                        dragFiles.add(file);
                    }
                } catch (FilePathDisallowedSymbolsException e) {
                    // A disallowed path shows an error dialog, and the loop continues with the
                    // remaining objects.
                    StringBuilder message = new StringBuilder(
                            "Could not create the following file (path): "); //$NON-NLS-1$
                    message.append(e.getFullPath());
                    message.append(
                        ". File path possibly contains disallowed symbols."); //$NON-NLS-1$
                    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                            .getShell(), "Error during file (path) creation", //$NON-NLS-1$
                        message.toString());

                    e.printStackTrace();
                } catch (Exception ex) {
                    // Any other conversion failure goes to the plugin's handler with a bundle
                    // message, and the loop continues.
                    WorkplacePlugin.handleException(new DefaultBundlePropertiesGetter(
                            "com.belmemex.workplace.ui.actions.clipboard.ObjectBuffer") //$NON-NLS-1$
                                    .getBundleProperty("error.cannotCreateObjects"), ex, true); //$NON-NLS-1$
                    
                }
                
            }
        }
        // register the whole drag directory as temp folder, not the folder of this drag
        List<File> tempFiles = new ArrayList<File>();
        tempFiles.add(new File(System.getProperty("java.io.tmpdir") //$NON-NLS-1$
                + File.separator + DRAGDIRECTORY));
        BelmemexLocalSelectionTransfer.getInstance().setTempFolders(tempFiles);
        
    }
    
    @Override
    public void dragSetData(DragSourceEvent event) {
        // Construct the files name and add to event
        if (!dragFiles.isEmpty()) {
            // The paths go out as a String[] of absolute paths. With no exported files, event.data
            // is left unset.
            String[] filesNames = new String[dragFiles.size()];
            int i = 0;
            for (File file : dragFiles) {
                filesNames[i++] = file.getAbsolutePath();
            }
            event.data = filesNames;
        }
    }
    
    @Override
    public void dragFinished(DragSourceEvent event) {
        // Deleting is opt-in through the dnd.drag.finish.cleanup preference. Only the listed files
        // are deleted, so the per-drag folder remains.
        if (WorkplacePlugin.getDefault().getPreferenceStore()
                .getBoolean("dnd.drag.finish.cleanup")) { //$NON-NLS-1$
            for (File file : dragFiles) {
                file.delete();
            }
        }
        // Cleared whether or not cleanup ran, so no stale paths reach a later dragSetData.
        dragFiles.clear();
        super.dragFinished(event);
    }
    
}
