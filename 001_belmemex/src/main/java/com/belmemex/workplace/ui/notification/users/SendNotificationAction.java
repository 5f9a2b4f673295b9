/*
 * Opens a SendUserNotificationDialog for a set of members of a dynamic space. Recipients come from
 * setSelectedMembers, from isEnabled, which reloads both the adapter and the selection from
 * ToolBarActionSet, or, when neither has supplied any, from the online Member rows selected in the
 * optional viewer. run warns and stops when no adapter is set.
 */
package com.belmemex.workplace.ui.notification.users;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.members.Member;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.PlatformUI;

/**
 * Action that opens a dialog to send a notification to the selected members.
 *
 */
public class SendNotificationAction extends Action {
	
	private TableViewer viewer;
	private IDynamicSpaceAdapter dsAdapter;
	private Member[] selected;

	public SendNotificationAction() {
		this(null, null);
	}
	
	public SendNotificationAction(TableViewer viewer, IDynamicSpaceAdapter dsAdapter) {
		super();
		this.viewer = viewer;
		this.dsAdapter = dsAdapter;
		setText(WorkplacePlugin.getResourceString("SendNotificationAction.label")); 
		setToolTipText(WorkplacePlugin.getResourceString("SendNotificationAction.tooltip")); 
		setDescription(WorkplacePlugin.getResourceString("SendNotificationAction.description")); 
		setImageDescriptor(WorkplacePlugin.getDefault().getImageRegistry().
				getDescriptor("send_message_menu.png"));
	}

	@Override
	public void run() {
		
		if (dsAdapter == null) {
			String errorTitle = UIPropertiesHelper.getProperty("sendmessage.action.error.title");
			String errorMsg = UIPropertiesHelper.getProperty("sendmessage.action.error.message");
			MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					errorTitle, errorMsg);
		} else {
			
			// Members already set through setSelectedMembers or isEnabled take priority; the
			// viewer is read only when none are held.
			if ((selected == null || selected.length == 0) && viewer != null) {
			
				IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
				if (selection != null) {
					//check if selected items - members:
					List<Member> members = new ArrayList<Member>();
					Object[] items = selection.toArray();
					for (int i = 0; i < items.length; i++) {
						if (items[i] instanceof Member) {
							Member contact = (Member)items[i];
							// Keeps only members who are not offline and whose account id differs
							// from the connection's own user, so the sender never messages itself.
							if (contact.getAccountStatus() != AccountStatus.STATUS_OFFLINE &&
								!contact.getAccountId().equals(dsAdapter.getConnection().getUser().getAccountId())) {
									members.add((Member)items[i]);
							}
						}
					}
					if (members.size() > 0) {
						selected = new Member[members.size()];
						// When no selected item qualifies, selected keeps its previous null or
						// empty value.
						System.arraycopy(members.toArray(), 0, selected, 0, members.size());
					}
				}
			}
			// A null list becomes an empty array, so the dialog still opens, with no recipients.
			if (selected == null) {
				selected = new Member[0];
			}
			if (selected != null) {
				SendUserNotificationDialog dlg = new SendUserNotificationDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
						dsAdapter, selected);
				dlg.open();		
			}
		}
	}
	
	@Override
	public boolean isEnabled() {

		// The non-short-circuit OR calls canActivate for both perspectives.
		boolean enabled = ToolBarActionSet.canActivate(WorkplacePerspectiveFactory.ID) |
				ToolBarActionSet.canActivate("com.belmemex.workplace.ui.MySpacesPerspectiveFactory");
		if (enabled) {
			try {
				// This replaces any adapter passed to the constructor or setter, so run later uses
				// the current space.
				this.dsAdapter = ToolBarActionSet.getCurrentDSAdapter();
				Collection users = ToolBarActionSet.getSelectedMembers(true, dsAdapter);
				// Clearing first means an empty user list leaves selected empty (or null) while
				// the action stays enabled.
				clearSelectedList();
				if (users != null && !users.isEmpty()) {
					setSelectedMembers(users);
					if (selected == null || selected.length <= 0) {
						enabled = false;
					}	
				}
			} catch (Exception e) {
				// Any exception, including a non-Member element failing the cast in
				// setSelectedMembers, ends with the action enabled; an empty or null selection
				// becomes an empty array.
				enabled = selected != null && selected.length > 0 ? true : false;
				if (!enabled) {
					selected = new Member[0];
					enabled = true;
				}
			}
		}
		this.setEnabled(enabled);
		return enabled;
	}
	
	public void setDynamicSpaceAdapter(IDynamicSpaceAdapter adapter) {
		this.dsAdapter = adapter;
	}
	
	public void setSelectedMembers(Member[] users) {
		this.selected = users;
	}
	
	public void setSelectedMembers(Collection users) {
		if (users != null && !users.isEmpty()) {
			selected = new Member[users.size()];
			int i = 0;
			// Each element is cast to Member; the array is filled in the collection's iteration
			// order.
			for (Member user : (Collection<Member>) users) {
				selected[i++] = user;
			}
		} else {
			selected = new Member[0];
		}
	}
	
	/**
	 * A null list is left null, so run's viewer lookup still applies.
	 */
	private void clearSelectedList() {
		if (selected != null) {
			selected = new Member[0];
		}
	}

}
