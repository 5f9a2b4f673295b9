/*
 * Deletes the dynamic space held by its adapter after the user confirms. run() only queues the
 * work on the UI thread with asyncExec, so the prompt appears later; if the space is inactive by
 * then, nothing happens. A confirmed deletion is also recorded as a statistic. Enablement depends
 * only on Delete permission for "DynamicSpace".
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.DSAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Action to delete DynamicSpace
 * 
 * 
 */
public class DeleteDynamicSpaceAction extends Action {
	private IDynamicSpaceAdapter dsAdapter;

	public DeleteDynamicSpaceAction(IDynamicSpaceAdapter dsAdapter) {
		super(WorkplacePlugin.getResourceString("DeleteDynamicSpaceAction.name"));
		this.dsAdapter = dsAdapter;
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));

	}

	public void setDSAdapter(DSAdapter dsAdapter) {
		this.dsAdapter = dsAdapter;
	}

	public void run() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				// The active state is checked when the queued runnable executes, not when run()
				// was called.
				if (!dsAdapter.isActive()) {
					return;
				}

				String title;
				String message;

				title = WorkplacePlugin.getResourceString("DeleteDynamicSpaceAction.confirmation.title");
				message = WorkplacePlugin.getResourceString("DeleteDynamicSpaceAction.confirmationForAll.message");

				try {
					// On a formatting failure the raw confirmation text is shown.
					message = MessageFormat.format(message, new Object[] { dsAdapter.getDynamicSpace().getName() });
				} catch (Exception e) {
				}

				if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message)) {
					dsAdapter.getGlobalSpaceAdapter().deleteDS(dsAdapter, true);
					WPStatisticService.getInstance().operate("Delete ", "dynamic space");
				}
			}
		});
	}

	@Override
	public boolean isEnabled() {

		// The permission result also becomes the action's enabled state.
		boolean result = dsAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "Delete");
		setEnabled(result);
		return result;
	}
}
