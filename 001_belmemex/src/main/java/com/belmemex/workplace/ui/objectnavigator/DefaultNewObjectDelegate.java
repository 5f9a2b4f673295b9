/*
 * Creates a new instance of the configured class through the connection and opens its default form
 * when the class has forms. If the object is persistent and in no folder, it is linked into the
 * current content and stored. setClassDescriptor must be called first; without a descriptor, run
 * does nothing. Create and Open statistics are recorded for every created object, whether or not a
 * form opened.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.forms.UIForm;
import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.BusinessFormManager;
import com.belmemex.workplace.ui.FormManager;
import com.belmemex.workplace.ui.SWTFormDataController;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

/**
 * Standard "New" action delegate.
 */
public class DefaultNewObjectDelegate implements IObjectActionDelegate {

    /**
     * Package-private. setClassDescriptor sets it, and run reads it both directly and through the
     * getter.
     */
    IClassDescriptor classDescriptor;

    /**
     * Creates new DataObject of specified ClassDescriptor type into passed operator
     * 
     * @see IObjectActionDelegate#run(IObjectsContentProvider, IStructuredSelection)
     */
    public void run(final IObjectsContentProvider contentProvider, final IStructuredSelection selection) {
        if (classDescriptor != null) {
            BObject newObject = (BObject) contentProvider.getDynamicSpaceAdapter().getConnection().newObjectInstance(getClassDescriptor());

            // A form opens only when the class has at least one form and a default form is found
            // for it.
            if (classDescriptor.getForms().length > 0) {
                IFormDescriptor formDescriptor = FormManager.getDefaultForm(contentProvider.getDynamicSpaceAdapter().getGlobalSpaceAdapter(), classDescriptor);
                if (formDescriptor != null) {

                    UIForm form = BusinessFormManager.openForm(new SWTFormDataController(formDescriptor, contentProvider, newObject));
                    if (form != null) {
                        // The form is put in normal state and shown. The active window's SWT form
                        // then refreshes its button bar to match.
                        form.setFormState(UIForm.FORM_NORMAL_STATE);
                        form.show();
                        BusinessFormManager.getSWTForm(PlatformUI.getWorkbench().getActiveWorkbenchWindow()).updateButtonBar();
                    }
                }
            }
            // Checked after the form step. A persistent object with no folders is linked to the
            // current content and stored; one already in a folder is left as is.
            if (newObject.isPersistent()) {
                Collection folders = newObject.getFolders();
                if (folders == null || folders.size() <= 0) {
                    contentProvider.linkObject(newObject);
                    newObject.store();
                }
            }
            // Both statistics are logged even when no form was opened.
            WPStatisticService.getInstance().operate("Create ", newObject.getClassDescriptor().getFullName()); //$NON-NLS-1$
            WPStatisticService.getInstance().operate("Open ", newObject.getClassDescriptor().getFullName()); //$NON-NLS-1$
        }
    }

    public IClassDescriptor getClassDescriptor() {
        return classDescriptor;
    }

    public void setClassDescriptor(IClassDescriptor classDescriptor) {
        this.classDescriptor = classDescriptor;
    }
}
