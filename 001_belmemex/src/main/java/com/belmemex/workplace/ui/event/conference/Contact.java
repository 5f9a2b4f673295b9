/*
 * Models one row that can be invited to a conference: either a Belmemex account identified by its
 * name or GUID, or a phone number of a given kind, with a display name, presence status and
 * selected flag. getName appends a phone-kind suffix, and getImage maps the status to an icon. The
 * shared comparator sorts rows by status rank, then by collated display name. A static cached
 * entry stands for the current user as the preselected initiator and is rebuilt whenever the
 * account's status differs from the cached one.
 */
package com.belmemex.workplace.ui.event.conference;

import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.ui.ImageFactory;

import java.text.Collator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;

public class Contact {
	private final static String HOME = " [Home Phone]";
	private final static String OFFICE = " [Office Phone]";
	private final static String MOBILE = " [Mobile Phone]";
	private final static String INITIATOR = " (Conference Call Initiator)";
	
	private final static ContactComparator comparator = new ContactComparator();

	/**
	 * Type codes; there is no code 1. Code 0 is a Belmemex account, 5 a typed-in number, and every
	 * other code counts as a phone.
	 */
	public final static int BELMEMEX_CONTACT = 0;
	public final static int MOBILE_PHONE = 2;
	public final static int HOME_PHONE = 3;
	public final static int OFFICE_PHONE = 4;
	public final static int CUSTOM_PHONE = 5;
	
	/**
	 * Cache behind getCurrentUserContact; only createCurrentUserContact writes it.
	 */
	private static Contact currentUsercontact;
	
	private String value;
	private String name;
	private boolean selected = false;
	/**
	 * Defaults to 0; the three-argument selected constructor passes -1 instead, and getImage shows
	 * the offline icon for any status it does not list.
	 */
	private int status = 0;
	private int type;
	
	public Contact(String value, int type) {
		this.value = value;
		this.type = type;
	}
	
	public Contact(String value, String name, int type, int status) {
		this(value, type);
		this.name = name;
		this.status = status;
	}
	
	public Contact(String value, int type, boolean selected) {
		this(value, null, type, -1, selected);
	}
	
	public Contact(String value, String name, int type, int status, boolean selected) {
		this(value, name, type, status);
		this.selected = selected;
	}

	public String getName() {
		// Without a name the raw value is shown, such as a typed number. A named phone row gets a
		// kind suffix: name "Sales" with MOBILE_PHONE gives "Sales [Mobile Phone]". Belmemex rows,
		// custom rows and unlisted types get no suffix.
		if (name == null)
			return value;
		String addition = "";
		if (!isBelmemexContact())
			switch (type) {
				case HOME_PHONE: 
					addition = HOME;
					break;
				case OFFICE_PHONE:
					addition = OFFICE;
					break;
				case MOBILE_PHONE:
					addition = MOBILE;
			}
		
		return name + addition;
	}
	
	public int getStatus() {
		return status;
	}
	
	public Image getImage() {
		String imageName;
		switch (status) {
			case AccountStatus.STATUS_ONLINE:
				imageName = "status_active.gif";
				break;
			case AccountStatus.STATUS_BUSY:
				imageName = "status_active_busy.gif";
				break;
			case AccountStatus.STATUS_PENDING:
				imageName = "status_pending.gif";
				break;
			default:
				imageName = "status_offline.gif";
				break;
		}
		
		return ImageFactory.getImage(imageName);
		
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getValue() {
		return value;
	}

	public int getType() {
		return type;
	}
	
	public boolean isCustomContact() {
		return type == CUSTOM_PHONE;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object != null && object instanceof Contact) {
			Contact other = (Contact)object;
			// Equality uses value and type only, so the same number as mobile and as office gives
			// two unequal rows; value must be non-null or this throws.
			return value.equals(other.getValue()) && type == other.getType();
		}
		
		return false;
	}
	
	public boolean isBelmemexContact() {
		return type == BELMEMEX_CONTACT;
	}
	
	/**
	 * Every type except Belmemex and custom counts as a phone, including unlisted type codes.
	 */
	public boolean isPhoneContact() {
		return type != BELMEMEX_CONTACT && type != CUSTOM_PHONE;
	}
	
	public static Contact getCurrentUserContact() {
		// The account is read on each call so its live status can be compared with the cached one;
		// when they differ, the cache is replaced by a fresh entry.
		Account account = Personal.getAccount();
		if (currentUsercontact == null)
			return createCurrentUserContact();
		else if (currentUsercontact.getStatus() != account.getStatus())
			return createCurrentUserContact();
		
		return currentUsercontact;
	}
	
	static Contact createCurrentUserContact() {
		Account account = Personal.getAccount();
		String belmemexName = account.getBelmemexName();
		String displayName = account.getFullName() + INITIATOR;
		int status = account.getStatus();
		// The Belmemex name becomes the value and the full name plus the initiator suffix becomes
		// the display name; the entry starts selected.
		currentUsercontact = new Contact(belmemexName, displayName, BELMEMEX_CONTACT, status, true);
		
		return currentUsercontact;
	}
	
	public static ViewerComparator getContactComparator() {
		return comparator;
	}
	
	private static class ContactComparator extends ViewerComparator{

		// active first, then busy, offline and pending
		private int convertStatus(int status) {
			switch (status) {
				case AccountStatus.STATUS_ONLINE:
					return 2;
				case AccountStatus.STATUS_BUSY:
					return 1;
				case AccountStatus.STATUS_PENDING:
					return -1;
				default:
					return 0;
			}
		}
		
		@Override
		public int compare(Viewer viewer, Object object1, Object object2) {
			// Nulls and non-Contact objects compare as equal to anything, so they get no defined
			// place in the order.
			if (object1 == null || object2 == null)
				return 0;
			
			if (!(object1 instanceof Contact) || !(object2 instanceof Contact))
				return 0;
			
			Contact first = (Contact)object1;
			Contact second = (Contact)object2;
			int status1 = convertStatus(first.getStatus());
			int status2 = convertStatus(second.getStatus());
			// Second minus first puts the higher rank first: online (2) against busy (1) gives -1,
			// so the online row sorts ahead.
			int result = status2 - status1;
			if (result == 0) {
				String name1 = first.getName();
				String name2 = second.getName();
				if (name1 != null && name2 != null) {
					// Ties on status fall back to the default-locale Collator on display names; if
					// either name is null the pair stays equal.
					Collator collator = Collator.getInstance();
					result = collator.compare(name1, name2);
				}
			}
			return result;
		}
	}
}
