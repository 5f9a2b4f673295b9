package com.belmemex.workplace.services.im.bl;

import com.belmemex.workplace.services.im.model.ChatVO;

import java.util.List;

public interface IRecentChatHistory {
	/**
	 * full chat list
	 */
	List<ChatVO> getRecentChats();

	void removeChat(final ChatVO vo);

	void clearAll();

	/**
	 * append Chat under root element. It appends usrs without existing in java
	 * model
	 */
	void addChat(final ChatVO vo);

}
