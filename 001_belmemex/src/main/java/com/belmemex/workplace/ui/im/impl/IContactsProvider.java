/*
 * Supplies contacts either as separate connected and not-connected lists, or all together as one
 * collection.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.im.model.UserVO;

import java.util.Collection;
import java.util.List;

public interface IContactsProvider {
	public List<UserVO> getAllConnectedContacts();
	public List<UserVO> getAllNotConnectedContacts();
	public Collection<UserVO> getAllContacts();
}
