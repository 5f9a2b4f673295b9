/*
 * Single callback through which a list of messages for one chat is handed to the UI.
 */
package com.belmemex.workplace.ui.im;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;

import java.util.List;

public interface IUIChatHistoryHandler
{
	void newMessages(ChatVO chat, List<MessageVO> messages);
}
