/*
 * Declares the instant-messaging business operations over value objects: adding and listing
 * pending messages, changing message status, adding users to chats and paging through a user's
 * message history by page size and offset.
 */
package com.belmemex.workplace.services.im.bl;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.PendingMessageVO;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.List;

public interface IBLService {
	/**
	 * Returns list of pending messages for the user
	 */
	List<PendingMessageVO> addPendingMessage(int user, String DS);

	void changeMessageStatus(List<MessageVO> msgs);

	List<UserVO> getUsersWithPendingMessages(ChatVO chat);

	List<UserVO> addUserToChat(List<UserVO> users);

	List<MessageVO> getHistory(int userId, int pageSize, int offset);

	List<UserVO> getUsersWithPendingMessages();

}
