/*
 * Declares chat registry operations keyed by int chat id: binding a UI handler, removing a chat,
 * and looking chats up by id or user.
 */
package com.belmemex.workplace.services.im.bl;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.im.IUIChatHandler;

public interface IChatManager {

	int registerUIChatManager(int chatId, IUIChatHandler controller);

	/**
	 * @param chatId
	 * @return count of pending messages
	 */
	int removeChat(int chatId);

	ChatVO getChat(int chatId);

	ChatVO getChat(UserVO user);
}
