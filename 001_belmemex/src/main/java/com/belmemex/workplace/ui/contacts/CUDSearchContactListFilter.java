/*
 * Contact-list filter for directory search results: it identifies each BaseUserInfo row by its
 * user ID and gives null for any other element type.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.List;

public class CUDSearchContactListFilter extends AbstractContactListFilter {

	public CUDSearchContactListFilter(List<UserVO> contacts) {
		super(contacts);
	}

	@Override
	String getBelmemexName(Object element) {
		String belmemexName = null;
		if (element instanceof BaseUserInfo) {
			BaseUserInfo bui = (BaseUserInfo) element;
			belmemexName = bui.getUserID();
		}
		return belmemexName;
	}
}
