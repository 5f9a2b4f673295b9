/*
 * Adapts the inherited dynamic-space member filter to contact-list rows by handing it each
 * UserVO's GUID as the name it works with; any other element yields null.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.workplace.services.im.model.UserVO;

public class ContactListDynamicSpaceMemberFilter extends
		AbstractDynamicSpaceMemberFilter {

	public ContactListDynamicSpaceMemberFilter(DynamicSpace ds) {
		super(ds);
	}

	@Override
	String getBelmemexName(Object o) {
		String name = null;
		if (o instanceof UserVO) {
			name = ((UserVO) o).getGUID();
		}
		return name;
	}

}
