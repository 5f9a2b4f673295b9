package com.belmemex.workplace.ui.contacts;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.services.cud.userinfo.BaseUserInfo;

/**
 * 
 * The Class CudSearchDynamicSpaceMemberFilter.
 */
public class CudSearchDynamicSpaceMemberFilter extends
		AbstractDynamicSpaceMemberFilter {

	/**
	 * Instantiates a new cud search dynamic space member filter.
	 * 
	 * @param space
	 *            the space
	 */
	public CudSearchDynamicSpaceMemberFilter(DynamicSpace space) {
		super(space);
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.ui.contacts.AbstractDynamicSpaceMemberFilter#getBelmemexName(java.lang.Object)
	 */
	@Override
	String getBelmemexName(Object searchResult) {
		// Results that are not BaseUserInfo give an empty name, never null, so callers can compare
		// without a null check.
		String belmemexName = "";
		if (searchResult instanceof BaseUserInfo) {
			belmemexName = ((BaseUserInfo) searchResult).getUserID();
		}
		return belmemexName;
	}

}
