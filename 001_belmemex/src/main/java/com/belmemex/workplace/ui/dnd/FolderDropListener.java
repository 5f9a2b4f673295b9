/*
 * Handles drops onto a viewer of folders. It accepts three kinds of payload: objects and folders
 * dragged inside the application through the shared BelmemexLocalSelectionTransfer, files, and
 * URLs. dragOver records the hovered Folder in targetFolder and sets the drop detail, trying the
 * local transfer first, then files, then URLs. The later callbacks act on that recorded folder:
 * dropAccept moves or copies local objects and folders, and drop turns files and URLs into objects
 * through DNDHelper.
 */
package com.belmemex.workplace.ui.dnd;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.actions.clipboard.ClipboardObject;
import com.belmemex.workplace.ui.actions.clipboard.IClipboardObject;

import java.io.File;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.URLTransfer;

public class FolderDropListener extends DropTargetAdapter {
    
    private StructuredViewer foldersViewer;
    
    /**
     * Set on each dragOver over an item: the hovered Folder, or null when the item holds anything
     * else. dropAccept and drop read it, so they rely on an earlier dragOver.
     */
    private Folder targetFolder = null;
    
    private IDynamicSpaceAdapter dynamicSpaceAdapter;
    
    /**
     * When true, dropAccept skips the replace query and merges into a same-named folder directly.
     */
    private boolean yesToAll = false;
    
    public FolderDropListener(StructuredViewer foldersViewer, IDynamicSpaceAdapter dynamicSpaceAdapter) {
        super();
        this.foldersViewer = foldersViewer;
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
    }
    
    @Override
    public void dragOver(DropTargetEvent event) {
        if (event.item == null) {
            // Hovering empty space refuses the drop, and targetFolder keeps whatever value it had
            // before.
            event.detail = DND.DROP_NONE;
            return;
        }
        if (event.item.getData() instanceof Folder) {
            targetFolder = (Folder) event.item.getData();
            // FEEDBACK_SELECT highlights the hovered folder and FEEDBACK_SCROLL lets the tree
            // scroll near its edges.
            event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
        } else {
            targetFolder = null;
        }
        
        if (targetFolder != null) {
            // Each check returns true once it recognises its transfer type, so the first matching
            // payload decides event.detail and the later checks are skipped.
            if (dragBelmemexObjectOver(event))
                return;
            
            if (DNDHelper.dragFileOver(event, targetFolder))
                return;
            
            DNDHelper.dragURLOver(event, targetFolder);
        } else {
            event.detail = DND.DROP_NONE;
        }
    }
    
    /**
     * Checked if the dragged item are valid for a drop in the targeted folder. Valid means that the
     * dragged object can be assigned to this folder (A Document for example can be assigned to a
     * Document folder).
     * 
     * @return true if valid, false otherwice.
     */
    private boolean isAssignable() {
        // Unlike dragBelmemexObjectOver, which needs every element to fit, this accepts when at
        // least one element is a Folder or a BObject whose class fits the folder's contained
        // class.
        IStructuredSelection selection = (IStructuredSelection) BelmemexLocalSelectionTransfer.getInstance()
                .getSelection();
        // A missing or empty selection can never be assigned.
        if (selection == null || selection.isEmpty())
            return false;
        Object[] selObjects = selection.toArray();
        for (int i = 0; i < selObjects.length; ++i) {
            if (selObjects[i] instanceof BObject) {
                BObject bobj = (BObject) selObjects[i];
                if (targetFolder.getContainedClass().isAssignableFrom(bobj.getClassDescriptor())) {
                    return true;
                }
            } else if (selObjects[i] instanceof Folder) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The selection is processed element by element. An early return in the folder branch ends the
     * whole drop, including the temporary-folder cleanup at the end.
     */
    @Override
    public void dropAccept(DropTargetEvent event) {
        if (!BelmemexLocalSelectionTransfer.getInstance().isSupportedType(event.currentDataType))
            return;
        // One fitting element is enough to pass here. After that, the loop handles every BObject
        // without repeating the class check.
        if (!isAssignable())
            return;
        IStructuredSelection selection = (IStructuredSelection) BelmemexLocalSelectionTransfer.getInstance()
                .getSelection();
        Folder sourceFolder = BelmemexLocalSelectionTransfer.getInstance().getSourceFolder();
        String sourceDynSpId = "";//$NON-NLS-1$
        if (targetFolder == null)
            return;
        if (selection == null || selection.isEmpty())
            return;
        Object[] selObjects = selection.toArray();
        // A source dynamic space is known only when the drag began in a folder view. The id
        // comparison below chooses between a move and a copy.
        if (sourceFolder != null) {
            sourceDynSpId = sourceFolder.getConnection().getDynamicSpace().getId().toString();
        }
        String targetDynSpId = targetFolder.getConnection().getDynamicSpace().getId().toString();
        for (Object selObj : selObjects) {
            if (selObj instanceof BObject) {
                BObject bobj = (BObject) selObj;
                if (sourceDynSpId.equals(targetDynSpId)) {
                    targetFolder.addObject(bobj);
                    // on the same dynamic space we assign the object to the new folder
                    // and delete the association to the old one - a MOVE is performed
                    if ((sourceFolder != null) && !sourceFolder.equals(targetFolder)) {
                        sourceFolder.removeObject(bobj);
                        // The source folder and the object are both stored, so the removed
                        // association and the new one are both persisted. Dropping back onto the
                        // source folder skips the removal.
                        sourceFolder.store();
                    }
                    bobj.store();
                    WPStatisticService.getInstance().operate("Assign object to folder"); //$NON-NLS-1$
                } else {
                    // on another dynamic space we do the same as in case of COPY & PASTE
                    IClipboardObject clipObj = new ClipboardObject(bobj, sourceFolder);
                    clipObj.pasteInFolder(targetFolder);
                    clipObj.deleteSource();
                }
            } else if (selObj instanceof Folder && !selObj.equals(targetFolder)
                    && !((Folder) selObj).isGrantParentOf(targetFolder)) {
                // A folder is handled only when it is not the target and
                // isGrantParentOf(targetFolder) is false. A folder in the target with the same
                // name and contained class is merged into instead of getting a second copy.
                Folder duplicate = DNDHelper.checkForDuplicate(
                    ((Folder) selObj).getName(), ((Folder) selObj).getContainedClass().getName(),
                    this.targetFolder);
                if (duplicate != null) {
                    // Returning here abandons any remaining elements as well.
                    if (DNDHelper.checkDragToItself((Folder) selObj, duplicate))
                        return;
                    // queryID 0 means go ahead. With yesToAll set, no dialog is shown and 0
                    // stands.
                    int queryID = 0;
                    if (!yesToAll) {
                        queryID = DNDHelper.queryReplaceDuplicate(((Folder) selObj).getName());
                    }
                    if (queryID != 0) {
                        return;
                    }
                    ((Folder) selObj).moveContent(duplicate);
                    // The existing duplicate takes the content and is stored before the dragged
                    // folder is deleted.
                    duplicate.store();
                    // delete the moved folder and don't store the content
                    ((Folder) selObj).delete(false);
                } else {
                    ((Folder) selObj).move(targetFolder);
                }
                // Refreshed after each folder element because the folder tree has changed.
                foldersViewer.refresh();
            }
        }
        // ObjectDragListener.dragStart registers the shared DragTemp root here. That root goes
        // through DNDHelper.deleteFolders, but the equality check below keeps the root directory
        // itself, while other registered folders are deleted.
        List<File> tempFolders = BelmemexLocalSelectionTransfer.getInstance().getTempFolders();
        if (tempFolders != null && !tempFolders.isEmpty()) {
            for (File tempf : tempFolders) {
                DNDHelper.deleteFolders(tempf);
                if (!tempf.equals(new File(System.getProperty("java.io.tmpdir") //$NON-NLS-1$
                        + File.separator + "DragTemp"))) //$NON-NLS-1$
                    tempf.delete();
            }
        }
        
    }
    
    /**
     * Handles only file and URL payloads; local objects are finished in dropAccept. For URLs, the
     * target folder is selected in the viewer before DNDHelper.dropURL runs.
     */
    @Override
    public void drop(DropTargetEvent event) {
        
        if (DNDHelper.dropFile(event, targetFolder, dynamicSpaceAdapter))
            return;
        if (URLTransfer.getInstance().isSupportedType(event.currentDataType)) {
            foldersViewer.setSelection(new StructuredSelection(targetFolder));
            DNDHelper.dropURL(event, targetFolder, dynamicSpaceAdapter);
        }
    }
    
    public StructuredViewer getViewer() {
        return foldersViewer;
    }
    
    public void setViewer(StructuredViewer foldersViewer) {
        this.foldersViewer = foldersViewer;
    }
    
    /**
     * Checks if the dragged over objects can be dropped in the target folder and sets the drop
     * detail accordingly.
     * 
     * @param event the event fired by SWT drag over listener
     * @return true if the Belmemex transfer is supported
     */
    private boolean dragBelmemexObjectOver(DropTargetEvent event) {
        int retVal = 0;
        // Returning true whenever the local transfer is supported, whether the drop is allowed or
        // not, stops dragOver from trying files and URLs.
        boolean isBelmemex = DNDHelper.isBelmemexTransferSupported(event);
        if (!isBelmemex)
            return isBelmemex;
        boolean isAssign = true;
        boolean canCreate = true;
        IStructuredSelection selection = (IStructuredSelection) BelmemexLocalSelectionTransfer.getInstance()
                .getSelection();
        if (selection == null || selection.isEmpty()) {
            event.detail = DND.DROP_NONE;
            return isBelmemex;
        }
        Object[] selObjects = selection.toArray();
        for (int i = 0; i < selObjects.length; ++i) {
            // Unlike isAssignable, every element must pass. Any element that is neither BObject
            // nor Folder, a BObject whose class does not fit, or a BObject already in the target
            // refuses the drop.
            if (!(selObjects[i] instanceof BObject) && !(selObjects[i] instanceof Folder)) {
                isAssign = false;
                break;
            } else if (selObjects[i] instanceof BObject) {
                BObject bobj = (BObject) selObjects[i];
                Folder currFolder = targetFolder;
                if (!currFolder.getContainedClass().isAssignableFrom(bobj.getClassDescriptor())) {
                    isAssign = false;
                    break;
                }
                /*
                 * Objects is already in the selected folder
                 */
                if (currFolder.getObjects().contains(selObjects[i])) {
                    isAssign = false;
                    break;
                }
            }
            if (selObjects[i] instanceof Folder) {
                Folder folder = (Folder) selObjects[i];
                // A folder without a parent cannot be dropped, nor one for which
                // isGrantParentOf(targetFolder) holds.
                if (folder.getParent() == null) {
                    canCreate = false;
                    break;
                }
                if (folder.isGrantParentOf(targetFolder)) {
                    canCreate = false;
                    break;
                }
            }
            // The Create permission on the target's contained class is checked inside the loop,
            // once per element, and a refusal stops the loop.
            if (!this.targetFolder.getConnection().getPermissionManager()
                .isPermitted(this.targetFolder.getContainedClass().getName(),
                    "Create")) { //$NON-NLS-1$
                canCreate = false;
                break;
            }
        }
        // Example: dragging two documents into a folder that already lists one of them sets
        // isAssign to false, so the event gets DROP_NONE.
        if (!isAssign || !canCreate) {
            retVal = DND.DROP_NONE;
            event.detail = retVal;
            return isBelmemex;
        }
        retVal = DND.DROP_DEFAULT;
        event.detail = retVal;
        return isBelmemex;
    }
    
}
