/*
 * Builds the conference contact list from the contacts table of an IM dialog. Each non-pending
 * user in that table becomes a Belmemex row. When the active perspective yields a dynamic space,
 * that space's user with the same Belmemex name adds mobile, home and office phone rows. The
 * table's current selection then marks matching rows as selected. A missing page book or viewer
 * gives an empty list.
 */
package com.belmemex.workplace.ui.event.conference;

import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.contacts.ContactPageBook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.PlatformUI;

public class IMDialogContactListProvider implements IContactListProvider {

	private ContactPageBook contactsPageBook;
	
	public IMDialogContactListProvider(ContactPageBook contactsPageBook) {
		this.contactsPageBook = contactsPageBook;
	}
	
	/**
	 * Picks the space source by perspective id: the workplace perspective uses the current
	 * adapter, the My Spaces perspective the selected space, and any other perspective none.
	 */
	private IDynamicSpaceAdapter getDSAdapter() {
		String perspectiveId = "";
		try {
			// A null anywhere along the workbench chain leaves the id empty; that matches neither
			// perspective, so no space is used.
			perspectiveId = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
		} catch (NullPointerException ignore) {
		}
		if (perspectiveId.equals(WorkplacePerspectiveFactory.ID)) {
			return ToolBarActionSet.getCurrentDSAdapter();
		} else if (perspectiveId.equals("com.belmemex.workplace.ui.MySpacesPerspectiveFactory")) {
			return ToolBarActionSet.getSelectedSpace();
		} else {
			return null;
		}
	}
	
	public List<Contact> getContactList() {
		List<Contact> contacts = new ArrayList<Contact>();
		if (contactsPageBook == null)
			return contacts;
		
		TableViewer viewer = contactsPageBook.getContactsTableViewer();
		if (viewer == null)
			return contacts;
		
		IStructuredContentProvider provider = (IStructuredContentProvider)viewer.getContentProvider();
		// Rows come from the content provider, so they are the table's full element set rather
		// than only rows passing the viewer's filters.
		Object[] objects = provider.getElements(new Object());
		// The adapter is looked up once and reused for every row.
		IDynamicSpaceAdapter adapter = getDSAdapter();
		for (Object object: objects) {	
			if (object instanceof UserVO) {
				UserVO userVO = (UserVO)object;
				// skip pending contacts
				if (userVO.getStatus() == AccountStatus.STATUS_PENDING)
					continue;
				// The Belmemex row keeps the status from the table, while phone rows below take
				// the status from the presence service.
				Contact belmemexContact = new Contact(userVO.getGUID(), userVO.getFullName(), Contact.BELMEMEX_CONTACT, userVO.getStatus());
				contacts.add(belmemexContact);
				
				// Without a space only Belmemex entries are produced.
				if (adapter == null || adapter.getDynamicSpace() == null)
					continue;
				
				Collection<User> users = adapter.getDynamicSpace().getUsers();
				
				if (users == null)
					continue;
				
				for (User user : users) {
					if (user == null)
						continue;
					
					// Users match on GUID equal to belmemex name. The break means only the first
					// matching user adds phones.
					if (userVO.getGUID().equals(user.getBelmemexName())) {
						AccountStatus accountStatus = null;
						int status = -1;	
						String contactName = null; 
						Contact contact = null;
						String belmemexName = null;
						
						belmemexName = userVO.getFullName();
						// Presence is looked up by account id; with no answer the status is -1,
						// which getImage shows as offline.
						accountStatus = PresenceService.getInstance().getAccountStatus(user.getAccountId());
						status = (accountStatus != null)? accountStatus.getStatus() : -1;	
						
						// Each non-empty number becomes its own row in mobile, home, office order,
						// all named with the table's full name. A user with a mobile and an office
						// number yields three rows: Belmemex, mobile, office.
						if (user.getMobilePhone() != null && !"".equals(user.getMobilePhone())){
							contactName = user.getMobilePhone();
							
							contact = new Contact(contactName, belmemexName, Contact.MOBILE_PHONE, status);
							contacts.add(contact);	
						}	
						
						if (user.getPrivatePhone() != null && !"".equals(user.getPrivatePhone())){
							contactName = user.getPrivatePhone();
							
							contact = new Contact(contactName, belmemexName, Contact.HOME_PHONE, status);
							contacts.add(contact);	
						}
						
						if (user.getBusinessPhone() != null && !"".equals(user.getBusinessPhone())){
							contactName = user.getBusinessPhone();
							
							contact = new Contact(contactName, belmemexName, Contact.OFFICE_PHONE, status);
							contacts.add(contact);	
						}
						break;
					}
				}
			}
		}
		
		// Only entries whose value equals a selected GUID are marked, which in practice means the
		// Belmemex entries, not their phone rows.
		IStructuredSelection structuredSelection = (IStructuredSelection)viewer.getSelection();
		// A null or empty selection leaves every row unselected.
		if (structuredSelection != null && structuredSelection.size() > 0) {
			Object[] selected = structuredSelection.toArray();
			for (Object selItem : selected) {
				if (selItem instanceof UserVO) {
					UserVO userVO = (UserVO)selItem;
					for (Contact contact: contacts) {
						if (contact.getValue().equals(userVO.getGUID()))
							contact.setSelected(true);
					}
				}	
			}
		}
		return contacts;
	}

}
