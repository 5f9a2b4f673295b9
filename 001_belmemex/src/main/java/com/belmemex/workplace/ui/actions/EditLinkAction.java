/*
 * Opens the first selected business object in its class's default form. If the object is
 * persistent but sits in no folder, it is linked through the provider and stored. Its unread mark
 * is then cleared. isEnabled checks only that the selection is non-empty and that the connection
 * permits "Modify" on the object's class name.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.forms.UIForm;
import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.workplace.services.UnreadMarkManager;
import com.belmemex.workplace.ui.BusinessFormManager;
import com.belmemex.workplace.ui.FormManager;
import com.belmemex.workplace.ui.SWTFormDataController;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class EditLinkAction extends ObjectAction {
	public EditLinkAction() {
		setText(WorkplacePlugin.getResourceString("EditLinkAction.label"));
		setToolTipText(WorkplacePlugin
				.getResourceString("EditLinkAction.tooltip"));
		setDescription(WorkplacePlugin
				.getResourceString("EditLinkAction.description"));
	}

	@Override
	public void run(IObjectsContentProvider provider,
			IStructuredSelection selection) {

		BObject linkObj = (BObject) selection.getFirstElement();
		// The form step is skipped when the class has no forms or no default form is found; the
		// linking and unread-mark steps below still run in either case.
		if (linkObj.getClassDescriptor().getForms().length > 0) {
			IFormDescriptor defaultForm = FormManager.getDefaultForm(provider
					.getDynamicSpaceAdapter().getGlobalSpaceAdapter(), linkObj
					.getClassDescriptor());
			if (defaultForm != null) {
				UIForm uiForm = BusinessFormManager
						.openForm(new SWTFormDataController(defaultForm,
								provider, linkObj));
				if (uiForm != null) {
					uiForm.setFormState(UIForm.FORM_NORMAL_STATE);
					uiForm.show();
					// Once the form is shown, the button bar of the active window's SWT form is
					// refreshed so it matches the newly opened form.
					BusinessFormManager.getSWTForm(
							PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow()).updateButtonBar();
				}

			}
		}
		if (linkObj.isPersistent()) {
			Collection folders = linkObj.getFolders();
			// Only a persistent object whose folder collection is null or empty is linked and
			// stored again. An object already in, say, two folders is left untouched.
			if (folders == null || folders.size() <= 0) {
				provider.linkObject(linkObj);
				linkObj.store();
			}

		}

		// The mark is removed only when the manager reports one, so objects without a mark pass
		// through with no change.
		if (UnreadMarkManager.getInstance().hasUnreadMark(linkObj))
			UnreadMarkManager.getInstance().removeUnreadMark(linkObj);

	}

	public boolean isEnabled(IObjectsContentProvider provider,
			IStructuredSelection selection) {
		if (selection == null || selection.isEmpty())
			return false;

		BObject selectedLink = (BObject) selection.getFirstElement();

		return provider.getDynamicSpaceAdapter().getConnection()
				.getPermissionManager().isPermitted(
						selectedLink.getClassDescriptor().getName(), "Modify");

	}

}
