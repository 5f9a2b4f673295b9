/*
 * Callback contract for a chat view that combines the history and contact callbacks with three
 * chat-specific ones. Two of them report a batch of messages and one reports a single warning
 * message, and each names the chat it concerns.
 */
package com.belmemex.workplace.ui.im;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;

import java.util.Collection;

public interface IUIChatHandler extends IUIChatHistoryHandler,
		IUIContactsHandler
{

	void notDeliveredMessages(ChatVO chat, Collection<MessageVO> messages);

	void pendingMessagesDelivered(ChatVO chat, Collection<MessageVO> messages);

	void appendWarning(ChatVO chat, MessageVO message);


}
