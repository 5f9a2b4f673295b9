/*
 * Viewer filter that hides the user's own account and anyone already in the given contact list.
 * Subclasses supply the name of each element. An element is dropped when that name equals the
 * account's name or a contact's compare string. Elements whose name is null are always kept.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.database.Personal;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public abstract class AbstractContactListFilter extends ViewerFilter {
	List<UserVO> contacts;

	public AbstractContactListFilter(List<UserVO> contacts) {
		this.contacts = contacts;
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		boolean selected = true;
		String belmemexName = getBelmemexName(element);

		String selfName = Personal.getAccount().getBelmemexName();

		if (belmemexName != null) {
			if (belmemexName.equals(selfName))
				return false;

			// A null contact list leaves only the self check in effect.
			if (contacts != null)
				for (UserVO contact : contacts) {
					if (getCompareString(contact).equals(belmemexName)) {
						selected = false;
						break;
					}
				}
		}
		return selected;
	}

	/**
	 * Package-level hook that subclasses may override to match on a field other than the GUID.
	 */
	String getCompareString(UserVO contact) {
		return contact.getGUID();
	}

	abstract String getBelmemexName(Object element);
}
