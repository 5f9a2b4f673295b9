/*
 * Filters a JFace viewer's Contact rows by the chosen ContactFilterCriteria. ALL passes every
 * contact, and each other criterion passes only rows of the matching Contact type. A null criteria
 * or a non-Contact element is hidden. Custom phone rows have no criterion of their own, so only
 * ALL shows them.
 */
package com.belmemex.workplace.ui.event.conference;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ContactFilter extends ViewerFilter {
	
	private ContactFilterCriteria criteria = null;
	
	public ContactFilter(ContactFilterCriteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		boolean result = false;
		if (criteria == null)
			return result;
		
		if (!(element instanceof Contact))
			return result;
		
		Contact contact = (Contact)element;
		switch(criteria) {
			case ALL:
				return true;
			case MOBILE_PHONES:
				return contact.getType() == Contact.MOBILE_PHONE;
			case HOME_PHONES:
				return contact.getType() == Contact.HOME_PHONE;
			case OFFICE_PHONES:
				return contact.getType() == Contact.OFFICE_PHONE;
			case BELMEMEX_CONTACTS:
				return contact.getType() == Contact.BELMEMEX_CONTACT;
			default:
				return result;
		}
	}
}
