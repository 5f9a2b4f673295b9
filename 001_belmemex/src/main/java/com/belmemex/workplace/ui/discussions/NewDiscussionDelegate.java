/*
 * Creates a new Discussion object in the provider's connection and asks the user for its subject.
 * Only on OK does it link the object, store it and record a "Create" statistic, then open it
 * through the open delegate registered for its class.
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.dialog.NewDiscussionDialog;
import com.belmemex.workplace.ui.objectnavigator.IObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;

public class NewDiscussionDelegate implements IObjectActionDelegate {

	public void run(IObjectsContentProvider provider,
			IStructuredSelection selection) {
		if (provider != null) {
			IClassDescriptor classDescriptor = provider
					.getDynamicSpaceAdapter().getConnection()
					.getRepositoryDescriptor().getClassDescriptor(
							"com.belmemex.models.standard.Discussion");

			// The instance is created before the dialog; if the dialog is cancelled it is neither
			// linked nor stored.
			BObject discussion = (BObject) provider.getDynamicSpaceAdapter()
					.getConnection().newObjectInstance(classDescriptor);
			NewDiscussionDialog dialog = new NewDiscussionDialog(
					PlatformUI
							.getWorkbench()
							.getActiveWorkbenchWindow().getShell());
			if (dialog.open() == TitleAreaDialog.OK) {
				discussion.setProperty("subject", dialog.getValue());
				// The subject is set first, then the object is linked to the provider, then it is
				// stored.
				provider.linkObject(discussion);
				discussion.store();
				WPStatisticService.getInstance().operate("Create ", discussion.getClassDescriptor().getFullName());
				openNewDiscussion(provider, discussion);
			}
		}
	}

	private void openNewDiscussion(IObjectsContentProvider provider,
			BObject object) {
		// This looks up the same open delegate used for the class elsewhere; if none is
		// registered, the new discussion is stored but not opened.
		IObjectActionDelegate actionDelegate = provider
				.getDynamicSpaceAdapter().getGlobalSpaceAdapter()
				.getActionDelegateDistributor().getOpenActionDelegateInstance(
						object.getClassDescriptor());
		if (actionDelegate != null) {
			actionDelegate.run(provider, new StructuredSelection(object));
		}

	}
}
