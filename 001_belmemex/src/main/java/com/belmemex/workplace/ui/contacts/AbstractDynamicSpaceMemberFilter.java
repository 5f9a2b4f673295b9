/*
 * Viewer filter that hides the user's own account and anyone who is already a member of the given
 * Dynamic Space. Subclasses supply each element's name, which is matched against the space users'
 * names through getCompareString. Elements with a null name are always shown.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;

import java.util.Collection;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public abstract class AbstractDynamicSpaceMemberFilter extends ViewerFilter {
	DynamicSpace space;

	public AbstractDynamicSpaceMemberFilter(DynamicSpace space) {
		this.space = space;
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		boolean selected = true;
		String belmemexName = getBelmemexName(element);

		String selfName = Personal.getAccount().getBelmemexName();

		if (belmemexName != null) {
			if (belmemexName.equals(selfName))
				return false;

			// With a null space or a null user collection, only the user's own entry is hidden.
			if (space != null) {
				Collection spaceUsers = space.getUsers();
				if (spaceUsers != null) {
					for (Object spaceUser : spaceUsers) {
						// Entries in the user collection that are not User instances are skipped
						// rather than causing a failure.
						if (spaceUser instanceof com.belmemex.models.base.User
								&& getCompareString(
										(com.belmemex.models.base.User) spaceUser)
										.equals(belmemexName)) {
							selected = false;
							break;
						}
					}
				}
			}
		}
		return selected;
	}

	String getCompareString(com.belmemex.models.base.User user) {
		return user.getBelmemexName();
	}

	abstract String getBelmemexName(Object element);
}
