package com.belmemex.workplace.ui.notification.users;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Provides action to send some text message.
 *
 */
public class SendNotificationActionDelegate implements IWorkbenchWindowActionDelegate, IActionDelegate2,
		IViewActionDelegate {

	/** Action ID */
	public static final String ID = "com.belmemex.workplace.ui.notification.users.SendNotificationActionDelegate";
	/** Selected action. */
	private IAction mAction;
	/** Selected Dynamic Space Adapter */
	IDynamicSpaceAdapter mDynamicSpaceAdapter;
	
    public void dispose() {
    }
	
    public void init(IWorkbenchWindow window) {
    }

	public void run(IAction action) {
	}
	
    /**
     * Enablement is recomputed on every selection change as well as at init.
     */
    public void selectionChanged(IAction action, ISelection selection) {
    	updateActionEnablement(action);
	}	

	public void init(IAction action) {
		updateActionEnablement(action);
	}

	/**
	 * Code is invoked when action button on the toolbar has been selected. The given event is SWT event which
	 * causes the invokation of this method.
	 * @param action - The action which has been run.
	 * @param event - The SWT event.
	 */
	public void runWithEvent(IAction action, Event event) {
		// Refreshes the adapter first so the chat uses the space that is active at the moment of
		// the click.
		updateActionEnablement(action);		
		
		// A disabled action gets no adapter, so StartChatAction shows its "select a workspace"
		// warning instead of using a stale space.
		final StartChatAction startChatAction = new StartChatAction(null, action.isEnabled() ? this.mDynamicSpaceAdapter : null);
		// The selected members are passed as returned, which may be null.
		startChatAction.setSelectedMembers(ToolBarActionSet.getSelectedMembers(true, mDynamicSpaceAdapter));
		startChatAction.run();
	}

	public void init(IViewPart view) {
	}

	/**
	 * Returns state of send button.
	 */
    private boolean isSendEnabled() {
    	boolean result = false;
    	if (mDynamicSpaceAdapter != null &&
    		ToolBarActionSet.getSelectedMembers(true, mDynamicSpaceAdapter) != null) {
    		result = true;
    	}
    	return result;
    }
	
	/**
	 * Update state of enable/disable action.
	 */
	private void updateActionEnablement(IAction action) {
		// An unreadable perspective leaves pid empty, and the final branch disables the action.
		String pid = "";
		try {
			pid = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage().getPerspective().getId();
		} catch (NullPointerException e) {
		}
		if (pid.equals(WorkplacePerspectiveFactory.ID)) {
			// Reset first so that a failed editor lookup leaves null rather than a stale adapter,
			// which then disables the action.
			this.mDynamicSpaceAdapter = null;
			try {
				this.mDynamicSpaceAdapter =
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().
						getActivePage().getActiveEditor().getAdapter(IDynamicSpaceAdapter.class);
			} catch (NullPointerException npe) {
			}
			// The following call decides the outcome: the action ends enabled exactly when an
			// adapter was found.
			action.setEnabled(isSendEnabled());
			action.setEnabled(this.mDynamicSpaceAdapter != null);
		} else if (pid.equals("com.belmemex.workplace.ui.MySpacesPerspectiveFactory")) {
			this.mDynamicSpaceAdapter = ToolBarActionSet.getSelectedSpace();
			action.setEnabled(isSendEnabled());
			action.setEnabled(this.mDynamicSpaceAdapter != null);
		} else {
			action.setEnabled(false);
		}
	}

}
