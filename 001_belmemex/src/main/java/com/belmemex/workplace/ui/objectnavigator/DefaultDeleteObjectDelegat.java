/*
 * After the superclass run, deletes each BObject in the selection through the content provider's
 * connection. It records one delete statistic per object under its class's full name and skips
 * selection entries that are not BObjects.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.services.WPStatisticService;

import org.eclipse.jface.viewers.IStructuredSelection;

public class DefaultDeleteObjectDelegat extends AbstractUnreadMarkObjectActionDelegate {

    /** @see IObjectActionDelegate#run(IObjectsContentProvider, org.eclipse.jface.viewers.IStructuredSelection) */
    public void run(final IObjectsContentProvider contentProvider, final IStructuredSelection selection) {
        super.run(contentProvider, selection);

        Object[] selectionArray = selection.toArray();
        for (int i = 0; i < selectionArray.length; i++) {
            if (selectionArray[i] instanceof BObject) {
                BObject obj = (BObject) selectionArray[i];
                if (obj != null) {
                    // The class name is read before the delete, so the statistic still has it.
                    String fullName = obj.getClassDescriptor().getFullName();
                    contentProvider.getDynamicSpaceAdapter().getConnection().delete(obj);
                    WPStatisticService.getInstance().operate("Delete ", fullName); //$NON-NLS-1$

                }
            }
        }
    }
}
