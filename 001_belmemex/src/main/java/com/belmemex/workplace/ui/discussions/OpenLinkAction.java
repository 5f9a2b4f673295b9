/*
 * Opens an object reached through a link, given either as an object id string or as the object
 * itself. run first closes any open SWT form and continues only if that close succeeds. It then
 * requires an open ObjectNavigator for the adapter and uses the class's registered open delegate.
 * When the delegate is missing or is the DefaultOpenObjectDelegat, it falls back to showing the
 * class's default business form.
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.forms.UIForm;
import com.belmemex.forms.swt.SWTForm;
import com.belmemex.models.base.BObject;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.BusinessFormManager;
import com.belmemex.workplace.ui.FormManager;
import com.belmemex.workplace.ui.SimpleFormDataController;
import com.belmemex.workplace.ui.objectnavigator.DefaultOpenObjectDelegat;
import com.belmemex.workplace.ui.objectnavigator.IObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.ObjectNavigator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;

public class OpenLinkAction extends Action {

    private BObject object;

    private IDynamicSpaceAdapter dynamicSpaceAdapter;

    public OpenLinkAction(IDynamicSpaceAdapter dynamicSpaceAdapter,
            String objectId) {

        this.dynamicSpaceAdapter = dynamicSpaceAdapter;

        // Any failure to parse the id or load the object leaves object null, which makes run do
        // nothing.
        try {
            object = (BObject) dynamicSpaceAdapter.getConnection()
                    .getByObjectId(ObjectId.fromString(objectId));
        } catch (Exception e) {
            //DO NOTHING
        }
    }

    public OpenLinkAction(IDynamicSpaceAdapter dynamicSpaceAdapter,
            BObject object) {
        this.object = object;
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;

    }

    public void run() {

        // Both the object and the adapter are required; without them run is silently a no-op.
        if (object != null && dynamicSpaceAdapter != null) {
            boolean canClose = true;
            SWTForm swtForm = BusinessFormManager
                    .getSWTForm(PlatformUI.getWorkbench()
                            .getActiveWorkbenchWindow());
            if (swtForm != null) {
                // If close reports false, nothing is opened.
                canClose = swtForm.close();
            }
            if (canClose) {
                // The adapter itself serves as the editor input for the lookup; with no matching
                // editor open, nothing happens.
                ObjectNavigator objectNavigator = (ObjectNavigator) PlatformUI
                        .getWorkbench().getActiveWorkbenchWindow()
                        .getActivePage().findEditor(dynamicSpaceAdapter);
                if (objectNavigator != null) {
                    IObjectActionDelegate actionDelegate = dynamicSpaceAdapter
                            .getGlobalSpaceAdapter()
                            .getActionDelegateDistributor()
                            .getOpenActionDelegateInstance(
                                    object.getClassDescriptor());
                    // A DefaultOpenObjectDelegat counts as having no specific delegate, so such
                    // classes take the form path below.
                    if (actionDelegate != null
                            && !(actionDelegate instanceof DefaultOpenObjectDelegat)) {
                        // The selection passes through the navigator's master content provider, as
                        // if the object had been opened from the master pane.
                        actionDelegate.run(objectNavigator.getMainPane()
                                .getObjectsPane().getMasterContentProvider(),
                                new StructuredSelection(object));
                    } else {
                        IClassDescriptor classDescriptor = object
                                .getClassDescriptor();
                        // Classes with no forms, or no default form, end here without opening
                        // anything.
                        if (classDescriptor.getForms().length > 0) {
                            IFormDescriptor formDescriptor = FormManager
                                    .getDefaultForm(dynamicSpaceAdapter
                                            .getGlobalSpaceAdapter(),
                                            classDescriptor);
                            if (formDescriptor != null) {
                               UIForm uiForm = BusinessFormManager
                                        .openForm(new SimpleFormDataController(
                                                dynamicSpaceAdapter.getConnection(),
                                                formDescriptor, object));
                                // openForm may return null, in which case nothing is shown.
                                if (uiForm != null) {
                                    uiForm.show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
