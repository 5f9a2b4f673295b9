/*
 * Handles drops onto a viewer of objects. Dragging application objects onto a hovered object opens
 * a RelationDialog between that target and the first dragged object. Dropped files and URLs become
 * objects in the viewer's current folder through DNDHelper. dragOver chooses which payload applies
 * and records the hovered item in targetObject, which dropAccept then uses. The folder comes from
 * the viewer's content provider when it is a FolderObjectsContentProvider and is null otherwise.
 */
package com.belmemex.workplace.ui.dnd;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IPermissionManager;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.dialog.RelationDialog;
import com.belmemex.workplace.ui.objectnavigator.FolderObjectsContentProvider;

import java.util.Iterator;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

public class ObjectDropListener extends DropTargetAdapter {
    
    private static final Log log = LogService.getLog(ObjectDropListener.class);
    
    /**
     * Data of the item under the pointer, set while dragging and read by dropAccept. It may hold
     * any type, and only a BObject leads to a relation.
     */
    private Object targetObject;
    
    private IDynamicSpaceAdapter dynamicSpaceAdapter;
    
    private StructuredViewer viewer;
    
    public ObjectDropListener(StructuredViewer viewer, IDynamicSpaceAdapter dynamicSpaceAdapter) {
        this.viewer = viewer;
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
    }
    
    @Override
    public void dragOver(DropTargetEvent event) {
        
        // folder stays null when the viewer is not showing a folder's objects, and the helpers
        // then receive null.
        IContentProvider contentProv = this.viewer.getContentProvider();
        Folder folder = null;
        if (contentProv instanceof FolderObjectsContentProvider) {
            FolderObjectsContentProvider fopc = (FolderObjectsContentProvider) contentProv;
            folder = fopc.getFolder();
        }
        
        // The checks run in order, and the first that recognises its transfer type sets
        // event.detail. With no item under the pointer the local check returns false, so file and
        // URL drops are still considered.
        if (dragBelmemexObjectOver(event, folder))
            return;
        
        if (DNDHelper.dragFileOver(event, folder))
            return;
        
        if (DNDHelper.dragURLOver(event, folder))
            return;
        
    }
    
    @Override
    public void dropAccept(DropTargetEvent event) {
        if (log.isDebugEnabled())
            log.debug("dropAccept");//$NON-NLS-1$
        if (!BelmemexLocalSelectionTransfer.getInstance().isSupportedType(event.currentDataType))
            return;
        
        IStructuredSelection selection = (IStructuredSelection) BelmemexLocalSelectionTransfer.getInstance()
                .getSelection();
        
        // Only the first dragged element is used: one relation is offered between it and the
        // hovered target, and nothing happens if either is not a BObject.
        if ((targetObject instanceof BObject) && (selection != null) && !selection.isEmpty()
                && (selection.getFirstElement() instanceof BObject)) {
            if (log.isDebugEnabled())
                log.debug("Source:" + selection.getFirstElement() + "; Target:" + targetObject);
            BObject sourceObject = (BObject) selection.getFirstElement();
            // Both the source and target classes need Modify permission on the adapter's
            // connection. A refusal ends the action without a message.
            IPermissionManager pm = dynamicSpaceAdapter.getConnection().getPermissionManager();
            String sourceClass = sourceObject.getClassDescriptor().getName();
            if (!pm.isPermitted(sourceClass, "Modify")) //$NON-NLS-1$
                return;
            String targetClass = ((BObject) targetObject).getClassDescriptor().getName();
            if (!pm.isPermitted(targetClass, "Modify")) //$NON-NLS-1$
                return;
            RelationDialog dialog = new RelationDialog(viewer.getControl().getShell(),
                    dynamicSpaceAdapter, (BObject) targetObject,
                    (BObject) selection.getFirstElement());
            dialog.open();
            // Selecting the target afterwards keeps the viewer on the object the relation was made
            // for.
            viewer.setSelection(new StructuredSelection(targetObject));
        }
    }
    
    @Override
    public void drop(DropTargetEvent event) {
        // Only file and URL payloads are handled here; the local transfer is finished in
        // dropAccept.
        IContentProvider contentProv = viewer.getContentProvider();
        Folder folder = null;
        if (contentProv instanceof FolderObjectsContentProvider)
            folder = ((FolderObjectsContentProvider) contentProv).getFolder();
        
        if (DNDHelper.dropFile(event, folder, dynamicSpaceAdapter))
            return;
        BObject newObj = DNDHelper.dropURL(event, folder, dynamicSpaceAdapter);
        // dropURL returns the created object or null, and a created object is selected.
        if (newObj != null) {
            viewer.setSelection(new StructuredSelection(newObj));
        }
    }
    
    /**
     * Checks if the dragged over objects can be linked to the target object and sets the drop
     * detail accordingly.
     * 
     * @param event the event fired by SWT drag over listener
     * @return true if the Belmemex transfer is supported
     */
    private boolean dragBelmemexObjectOver(DropTargetEvent event, Folder folder) {
        int retVal = 0;
        // With nothing under the pointer, the stored target is cleared and event.detail is left as
        // it is. Returning false lets dragOver try files and URLs.
        if (event.item == null) {
            targetObject = null;
            return false;
        }
        boolean isBelmemex = DNDHelper.isBelmemexTransferSupported(event);
        if (!isBelmemex)
            return false;
        // targetObject is kept for dropAccept. It is cleared when no item is hovered and set only
        // when an item is hovered and the local transfer is supported.
        targetObject = event.item.getData();
        if (log.isDebugEnabled())
            log.debug("DND : Target object: " + targetObject);
        IStructuredSelection selection = (IStructuredSelection) BelmemexLocalSelectionTransfer.getInstance()
                .getSelection();
        // Without an adapter or a selection the drop is refused, but true is still returned
        // because the transfer type matched.
        if ((this.dynamicSpaceAdapter != null) && (selection != null)) {
            boolean isDinamicSpaceOf = false;
            boolean isSameObject = selection.getFirstElement().equals(targetObject);
            
            DynamicSpace dynamicSpace = dynamicSpaceAdapter.getDynamicSpace();
            Object[] selObjects = selection.toArray();
            for (int i = 0; i < selObjects.length; ++i) {
                // Once any selected BObject lists the adapter's dynamic space, the remaining
                // elements are no longer examined.
                if ((selObjects[i] instanceof BObject) && !isDinamicSpaceOf) {
                    Iterator it = ((BObject) selObjects[i]).getDynamicSpaces().iterator();
                    while (it.hasNext()) {
                        DynamicSpace current = (DynamicSpace) it.next();
                        if (dynamicSpace.equals(current)) {
                            isDinamicSpaceOf = true;
                            break;
                        }
                    }
                }
            }
            // The two isSameObject clauses cover folder both non-null and null, so the drop is
            // allowed only when some selected object is in this dynamic space and the first
            // selected element is not the hovered item. Example: dragging an object onto itself
            // gives DROP_NONE.
            if (!isDinamicSpaceOf
                    || ((isSameObject && (folder != null)) || (isSameObject && (folder == null)))) {
                retVal = DND.DROP_NONE;
            } else {
                retVal = DND.DROP_DEFAULT;
            }
            event.detail = retVal;
        } else {
            retVal = DND.DROP_NONE;
            event.detail = retVal;
        }
        return isBelmemex;
    }
    
}
