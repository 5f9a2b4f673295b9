/*
 * Builds the conference contact list from the toolbar context. When the active perspective yields
 * a dynamic space, each space user kept by filterPendingUsers gives a Belmemex row and one row per
 * non-empty phone number. Members selected in the toolbar then mark their Belmemex rows. With no
 * space, the connected IM contacts become Belmemex rows only. Any exception ends the build, and
 * the rows collected so far are returned.
 */
package com.belmemex.workplace.ui.event.conference;

import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.im.impl.IMGUIController;
import com.belmemex.workplace.ui.members.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.ui.PlatformUI;

public class ToolbarContactListProvider implements IContactListProvider {

	/**
	 * Kept between calls: when the perspective matches neither id, the adapter from an earlier
	 * call is used again.
	 */
	private IDynamicSpaceAdapter dsAdapter;
	
	public ToolbarContactListProvider() {
	}
	
	public List<Contact> getContactList() {
		List<Contact> contacts = new ArrayList<Contact>();
		try {		
			String perspectiveId = "";
			try {
				// A null anywhere along the workbench chain leaves the id empty, so no new adapter
				// is assigned.
				perspectiveId = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
			} catch (NullPointerException ignore) {
			}
			if (perspectiveId.equals(WorkplacePerspectiveFactory.ID)) {
				dsAdapter = ToolBarActionSet.getCurrentDSAdapter();
			} else if (perspectiveId.equals("com.belmemex.workplace.ui.MySpacesPerspectiveFactory")) {
				dsAdapter = ToolBarActionSet.getSelectedSpace();
			}
			if (dsAdapter != null) {
				// Selected members are read up front and later used to mark the matching Belmemex
				// entries.
				Collection<Member> members = ToolBarActionSet.getSelectedMembers(false, dsAdapter);
				// A null space or user collection throws here; the catch below then returns the
				// rows collected so far, which is none at this point.
				Collection<User> users = dsAdapter.getDynamicSpace().getUsers();
				users = filterPendingUsers(users);
				for (User user : users) {
					if (user == null)
						continue;
					
					AccountStatus accountStatus = null;
					int status = -1;
					String belmemexName = null;
					
					// All of this user's rows share the full name and the presence status, which
					// is -1 when the service has no status for the account.
					belmemexName = user.getFullName();
					accountStatus = PresenceService.getInstance().getAccountStatus(user.getAccountId());
					status = (accountStatus != null)? accountStatus.getStatus() : -1;	
					
					// The Belmemex row needs a non-empty Belmemex name, but phone rows are added
					// even when it is missing.
					if (user.getBelmemexName() != null && !"".equals(user.getBelmemexName())){
						String contactName = user.getBelmemexName();
						
						Contact contact = new Contact(contactName, belmemexName, Contact.BELMEMEX_CONTACT, status);
						contacts.add(contact);	
					}
					
					if (user.getMobilePhone() != null && !"".equals(user.getMobilePhone())){
						String contactName = user.getMobilePhone();
						
						Contact contact = new Contact(contactName, belmemexName, Contact.MOBILE_PHONE, status);
						contacts.add(contact);	
					}	
					
					if (user.getPrivatePhone() != null && !"".equals(user.getPrivatePhone())){
						String contactName = user.getPrivatePhone();
						
						Contact contact = new Contact(contactName, belmemexName, Contact.HOME_PHONE, status);
						contacts.add(contact);	
					}
					
					if (user.getBusinessPhone() != null && !"".equals(user.getBusinessPhone())){
						String contactName = user.getBusinessPhone();
						
						Contact contact = new Contact(contactName, belmemexName, Contact.OFFICE_PHONE, status);
						contacts.add(contact);	
					}	
				}
				
				if (members != null) {
					for (Member member : members) {
						if (member == null || member.getUser() == null)
							continue;
						
						String guid = member.getUser().getBelmemexName();
						// Members with an empty GUID are skipped. Only Belmemex entries can match,
						// and only the first match is marked.
						if ("".equals(guid))
							continue;
						
						for (Contact contact : contacts) {
							if (contact.getType() != Contact.BELMEMEX_CONTACT)
								continue;
							if (contact.getValue().equals(guid)) {
								contact.setSelected(true);
								break;
							}
						}
					}
				}
			} else {
				// With no space only Belmemex entries are listed, and pending contacts (status 3)
				// are skipped.
				List<UserVO> users = IMGUIController.getInstance().getAllConnectedContacts();
				
				// A null list from the controller throws here and ends in an empty result through
				// the catch.
				for (UserVO user : users) {
					if (user == null || user.getGUID() == null)
						continue;
					// skip pending contacts
					if (user.getStatus() == AccountStatus.STATUS_PENDING)
						continue;
					Contact contact = new Contact(user.getGUID(), user.getFullName(), Contact.BELMEMEX_CONTACT, user.getStatus());
					contacts.add(contact);
				}
			}
		} catch (Exception e) {
		}
		
		return contacts;
	}
	
	/**
	 * Keeps connected users whose connected status is not pending, plus users absent from the
	 * connected list whose own isPending is false. A user connected as pending is dropped even
	 * when isPending is false, and null users are dropped.
	 */
	private Collection<User> filterPendingUsers(Collection<User> users) {
		Collection<User> filtered = new ArrayList<User>();
		// The connected list is fetched once and scanned for each user, so the cost grows with
		// users times connected contacts.
		List<UserVO> connectedUsers = IMGUIController.getInstance().getAllConnectedContacts();
		for (User user : users) {
			if (user == null)
				continue;
			
			String belmemexName = user.getBelmemexName();
			boolean isConnected = false;
			
			for (UserVO connectedUser : connectedUsers) {
				if (connectedUser == null || connectedUser.getGUID() == null)
					continue;
				
				if (connectedUser.getGUID().equals(belmemexName)) {
					// connected contacts are kept unless pending
					if (connectedUser.getStatus() != AccountStatus.STATUS_PENDING)
						filtered.add(user);
					isConnected = true;
					break;
				}
			}
			
			if (!isConnected && !user.isPending())
				filtered.add(user);
		}
		
		return filtered;
	}

}
