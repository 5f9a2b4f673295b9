/*
 * Opens an instant-messaging chat with a chosen workspace member, or the IM page book when none is
 * chosen. isEnabled refreshes the shared fields dsAdapter and selected from the active perspective
 * and the toolbar's member selection, and run reads them. So with the no-argument constructor, run
 * only warns until isEnabled or setDynamicSpaceAdapter supplies an adapter.
 */
package com.belmemex.workplace.ui.notification.users;

import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IPeerInfoProvider;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.profile.MemberRestoreManager;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.im.impl.IMGUIController;
import com.belmemex.workplace.ui.members.Member;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.PlatformUI;

public class StartChatAction extends Action {

	private TableViewer viewer;
	private IDynamicSpaceAdapter dsAdapter;
	/**
	 * Chat targets, of which run uses only element 0. The array is kept between calls and refilled
	 * by isEnabled, the setters, or run's fallback to the viewer selection.
	 */
	private Member[] selected;



	public StartChatAction() {
		this(null, null);
	}

	public StartChatAction(TableViewer viewer, IDynamicSpaceAdapter dsAdapter ) {
		super();
		this.viewer = viewer;
		this.dsAdapter = dsAdapter;
		initStartChatAction();
	}



	private void initStartChatAction() {
		setText(WorkplacePlugin.getResourceString("StartChat.label"));
		setToolTipText(WorkplacePlugin.getResourceString("StartChat.tooltip"));
		setImageDescriptor(ImageDescriptor.createFromImage(ImageFactory.getImage("user_message_16.png")));
	}

	@Override
	public void run() {
		// With no adapter there is no connection or dynamic space to look members up in, so only a
		// warning is shown.
		if (dsAdapter == null) {
			String title = UIPropertiesHelper.getProperty("sendmessage.action.error.title");
			String message = UIPropertiesHelper.getProperty("sendmessage.action.error.message");
			MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
		} else {
			if ((selected == null || selected.length == 0)
					&& viewer != null) {
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				if (sel != null) {
					List list = new ArrayList();
					Object[] selectedObjects = sel.toArray();

					for (int i = 0; i < selectedObjects.length; i++) {
						if (selectedObjects[i] instanceof Member) {
							Member member = (Member) selectedObjects[i];
							String accountId = dsAdapter.getConnection().getUser().getAccountId();
							// The current user's own row is dropped. If that leaves nothing,
							// selected stays null or empty and run opens the IM page book instead
							// of a chat.
							if (!member.getAccountId().equals(accountId)) {
								list.add(member);
							}
						}
					}

					if (list.size() > 0) {
						selected = new Member[list.size()];
						System.arraycopy(list.toArray(), 0, selected, 0, list.size());
					}
				}

			}

			if (selected == null) {
				selected = new Member[0];
			}

			if (selected != null && selected.length > 0) {
				// Only the first member counts: with three members selected, the chat opens with
				// the first alone. An account id unknown to the dynamic space ends run with no
				// dialog.
				IPeerInfoProvider peerInfoProvider = selected[0];
				User user = dsAdapter.getDynamicSpace().getUserByAccountId(peerInfoProvider.getAccountId());
				if (user != null) {
					// Dead members get an error dialog, parented on the viewer's shell when a
					// viewer exists, else on the active workbench window.
					if (MemberRestoreManager.getInstance().isDead(user, dsAdapter)) {
						String title =  WorkplacePlugin.getResourceString("StartChat.error.member.dead.title");
						String message =  WorkplacePlugin.getResourceString("StartChat.error.member.dead.message");
						MessageDialog.openError(viewer != null ? viewer.getControl().getShell() : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
					} else {
						UserVO userVO = IMGUIController.getInstance().getUserVOByBelmemexName(user.getBelmemexName());
						// Null means the IM controller has no entry for this user's name, and the
						// error message gets the user's full name filled in.
						if (userVO == null) {
							String title = WorkplacePlugin.getResourceString("StartChat.error.member.outOfSync.title");
							String message = WorkplacePlugin.getResourceString("StartChat.error.member.outOfSync.message");
							message = MessageFormat.format(message, user.getFullName());
							MessageDialog.openError(viewer != null ? viewer.getControl().getShell() : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
						} else {
							IMGUIController.getInstance().openChatByUserVO(userVO);
						}
					}
				}
			} else {
				IMGUIController.getInstance().openIMPageBook();
			}
		}
	}


	/**
	 * Recomputed on each call: it picks the adapter by perspective id, keeping the old one for any
	 * other perspective, and reloads selected from the toolbar. It disables the action when the
	 * current account is among the members.
	 */
	@Override
	public boolean isEnabled() {

		boolean enabled = false;
		try {
			String id = "";
			try {
				// A missing window, page or perspective is caught here, so the adapter is left
				// unchanged.
				id = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
			} catch (NullPointerException e) {
			}
			if (id.equals(WorkplacePerspectiveFactory.ID)) {
				dsAdapter = ToolBarActionSet.getCurrentDSAdapter();
			} else if (id.equals("com.belmemex.workplace.ui.MySpacesPerspectiveFactory")) {
				dsAdapter = ToolBarActionSet.getSelectedSpace();
			}

			Collection usersCollection = ToolBarActionSet.getSelectedMembers(false, dsAdapter);

			// Empties a non-null selection before reloading, so an empty toolbar selection leaves
			// the action disabled.
			clearSelectedList();

			if (usersCollection != null && !usersCollection.isEmpty()) {
				setSelectedMembers(usersCollection);
				if (selected != null && selected.length > 0) {
					enabled = true;
					String accountId = Personal.getAccount().getAccountId();
					for (Member member : selected) {
						if (member.getAccountId().equals(accountId)) {
							enabled = false;
							break;
						}
					}
				}
			}
		} catch (final Exception ex) {
			// On any failure the previous selection decides: enabled unless it includes the
			// current account, and enabled with an empty array when there was none, which lets run
			// fall back to the viewer or the IM page book.
			enabled = false;
			if (selected != null && selected.length > 0) {
				enabled = true;
				String accountId = Personal.getAccount().getAccountId();
				for (Member member : selected) {
					if (member.getAccountId().equals(accountId)) {
						enabled = false;
						break;
					}
				}
			} else {
				enabled = true;
				selected = new Member[0];
			}

		}
		setEnabled(enabled);
		return enabled;
	}



	public void setDynamicSpaceAdapter(IDynamicSpaceAdapter dsAdapter) {
		this.dsAdapter = dsAdapter;
	}

	public void setSelectedMembers(Member[] selectedMembers) {
		this.selected = selectedMembers;
	}

	/**
	 * Every element must be a Member or the cast throws ClassCastException; null or empty input
	 * gives a zero-length array.
	 */
	public void setSelectedMembers(Collection<?> collection) {
		if (collection != null && !collection.isEmpty()) {
			selected = new Member[collection.size()];

			int i = 0;
			for (Object obj : collection) {
				Member member = (Member) obj;
				selected[i] = member;
				i++;
			}
		} else {
			selected = new Member[0];
		}
	}


	private void clearSelectedList() {
		if (selected != null) {
			selected = new Member[0];
		}
	}
}
