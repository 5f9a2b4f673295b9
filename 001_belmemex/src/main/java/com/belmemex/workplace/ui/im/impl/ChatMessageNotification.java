/*
 * Local notification for a new chat message. Its text names the sender and appends the message
 * text, cut to 50 characters. getDistinctKey returns the chat id, so all notifications for one
 * chat share a key.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.notification.LocalNotification;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.text.MessageFormat;
import java.util.List;

public class ChatMessageNotification extends LocalNotification {

	private static final long serialVersionUID = -2867152423995865279L;

	private static final String UNKNOWN_USER = "Former Contact";
	private static final int MESSAGE_LENGTH = 50;

	Integer chatId = -1;

	public ChatMessageNotification(IUIController controller, ChatVO chat,
			MessageVO chatMessage) {
		super("INotificationService<ChatMessageNotificationService>");
		chatId = chat.getId();
		// The name stays empty when the controller returns no users or a null first user.
		// UNKNOWN_USER is used only when that user has no full name.
		String senderShortName = "";
		List<UserVO> senders = controller.getUserVOByChat(chat);
		if (senders != null && !senders.isEmpty()) {
			UserVO from = senders.get(0);
			if (from != null) {
				senderShortName = from.getFullName();
				if (senderShortName == null) {
					senderShortName = UNKNOWN_USER;
				}
			}
		}
		String chatMessageTxt = chatMessage.getText();
		if (chatMessageTxt.length() > MESSAGE_LENGTH) {
			// Example: a 60-character text becomes its first 50 characters plus "...", 53
			// characters in all.
			chatMessageTxt = chatMessageTxt.substring(0, MESSAGE_LENGTH) + "...";
		}
		String based_message_key_pattern = WorkplacePlugin
				.getResourceString("ChatMessage.notification.message");
		// The resource pattern receives the sender name as its first argument.
		String notificationMessage = MessageFormat.format(
				based_message_key_pattern, senderShortName);
		setMessage(notificationMessage + ":\n" + chatMessageTxt);
	}

	public Integer getChatId() {
		return chatId;
	}

	@Override
	public String getDistinctKey() {
		return chatId.toString();
	}

}
