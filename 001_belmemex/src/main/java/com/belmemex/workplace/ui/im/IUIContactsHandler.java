/*
 * Callback contract for changes to contacts: four methods each take a list of users, and one pairs
 * a single user with a profile image.
 */
package com.belmemex.workplace.ui.im;

import com.belmemex.repository.LongBinaryItem;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.List;

public interface IUIContactsHandler
{
	void newMemberAdded(List<UserVO> addedUsers);

	void memberRemoved(List<UserVO> items);

	void statusChanged(List<UserVO> items);

	void profileImageChanged(UserVO userVO, LongBinaryItem profileImage);

	void memberUpdated(List<? extends UserVO> addedUsers);

}
