package com.belmemex.workplace.ui.notification.users;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.util.Collection;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Class implements IWorkbenchWindowActionDelegate, IActionDelegate2, IViewActionDelegate interfaces.
 * Provides action to send mesage to all online users of current defined workspace.
 *
 */
public class SendNotification2AllActionDelegate 
			implements IWorkbenchWindowActionDelegate, IActionDelegate2, IViewActionDelegate {

	/** Action ID */
	public static final String ID = "com.belmemex.workplace.ui.notification.users.SendNotification2AllActionDelegate";
	/** The instance of logger. */
	private static Log log = LogService.getLog(SendNotificationActionDelegate.class);
	/** Selected action. */
	private IAction mAction;
	/** Selected Dynamic Space Adapter */
	IDynamicSpaceAdapter mDynamicSpaceAdapter;
	
	@Override
	public void dispose() {}

	@Override
	public void init(IWorkbenchWindow window) {}

	/**
	 * Because this class implements IActionDelegate2, the workbench calls runWithEvent instead of
	 * this method.
	 */
	@Override
	public void run(IAction action) {}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {}

	@Override
	public void init(IAction action) {}

	/**
	 * Code is invoked when action button on the toolbar has been selected. The given event is SWT event which
	 * causes the invokation of this method.
	 * @param action - The action which has been run.
	 * @param event - The SWT event.
	 */
	@Override
	public void runWithEvent(IAction action, Event event) {
		// Starts empty so that a missing window, page or perspective leaves pid unequal to the
		// workplace ID and falls through to the selected-space branch.
		String pid = "";
		try {
			pid = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage().getPerspective().getId();
		} catch (NullPointerException npe) {
		}
		// In the workplace perspective the adapter is the current space; in any other perspective
		// it is the space selected in the toolbar.
		this.mDynamicSpaceAdapter = null;
		if (pid.equals(WorkplacePerspectiveFactory.ID)) {
			try {
				this.mDynamicSpaceAdapter = 
						ToolBarActionSet.getCurrentDSAdapter();

			} catch (NullPointerException npe) {
			}
		} else {
			try {
				this.mDynamicSpaceAdapter = 
					ToolBarActionSet.getSelectedSpace();
			
			} catch (NullPointerException npe) {				
			}
		}

		// No space could be found: warn using the invite-user message texts and run nothing.
		if (mDynamicSpaceAdapter == null) {
			String errorTitle = 
					UIPropertiesHelper.getProperty("inviteuser.action.error.title");
			String errorMsg = 
					UIPropertiesHelper.getProperty("inviteuser.action.error.message");
			MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
							errorTitle, errorMsg);
		} else {
			// A new action is built on every run so it carries the adapter just looked up.
			mAction = new SendNotification2AllAction(mDynamicSpaceAdapter);
			mAction.run();
		}
	}
	@Override
	public void init(IViewPart view) {}

	/**
	 * Update state of enable/disable action.
	 * @param action - The selected action
	 */
	private void updateActionEnablement(IAction action) {
		// The action is enabled only when the chosen space has at least one online member; a null
		// or empty collection disables it.
		String pid = "";
		try {
			pid = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getActivePage().getPerspective().getId();
		} catch (NullPointerException e) {
		}
		if (pid.equals(WorkplacePerspectiveFactory.ID)) {
			mDynamicSpaceAdapter = ToolBarActionSet.getCurrentDSAdapter();
		} else {
			mDynamicSpaceAdapter = ToolBarActionSet.getSelectedSpace();
		}
		Collection onlineMembers = ToolBarActionSet.getOnlineMembers(mDynamicSpaceAdapter);
		if (onlineMembers != null && onlineMembers.size() > 0) {
			action.setEnabled(true);
		} else {
			action.setEnabled(false);
		}
	}

}
