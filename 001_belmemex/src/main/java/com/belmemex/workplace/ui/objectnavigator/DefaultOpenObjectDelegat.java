/*
 * After the superclass run, opens the default form for the first selected element only. Nothing
 * happens for a non-BObject, for a class with no forms, or when no default form is found.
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

import org.eclipse.jface.viewers.IStructuredSelection;

public class DefaultOpenObjectDelegat extends AbstractUnreadMarkObjectActionDelegate {

    /** @see IObjectActionDelegate#run(IObjectsContentProvider, org.eclipse.jface.viewers.IStructuredSelection) */
    public void run(final IObjectsContentProvider contentProvider, final IStructuredSelection selection) {
        super.run(contentProvider, selection);
        Object selectedObject = selection.getFirstElement();
        if (selectedObject != null && selectedObject instanceof BObject) {

            BObject bObject = (BObject) selectedObject;
            IClassDescriptor descriptor = bObject.getClassDescriptor();

            // Classes without forms are skipped before any default-form lookup.
            if (descriptor.getForms().length > 0) {
                IFormDescriptor formDescriptor = FormManager.getDefaultForm(contentProvider.getDynamicSpaceAdapter().getGlobalSpaceAdapter(), descriptor);
                if (formDescriptor != null) {

                    UIForm form = BusinessFormManager.openForm(new SWTFormDataController(formDescriptor, contentProvider, bObject));
                    if (form != null) {
                        // The Open statistic is recorded only when a form was actually created,
                        // just before it is shown.
                        WPStatisticService.getInstance().operate("Open ", bObject.getClassDescriptor().getFullName()); //$NON-NLS-1$
                        form.show();
                    }
                }
            }
        }
    }
}
