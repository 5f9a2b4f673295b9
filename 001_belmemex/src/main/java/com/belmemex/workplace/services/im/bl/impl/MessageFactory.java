/*
 * Builds chat messages stamped with the current time, a new GUID and an id from a static counter.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.Date;

public class MessageFactory {
	private static int id = 0;

	public static MessageVO createMessage(ChatVO chat, String text, UserVO my) {
		MessageVO msg = new MessageVO();
		// Ids start at 0 for each class load and rise by one per message; past Integer.MAX_VALUE
		// the int wraps to a negative value.
		msg.setId(id++);
		msg.setChat(chat);
		msg.setCreatedTime(new Date(System.currentTimeMillis()));
		msg.setCreator(my);
		msg.setText(text);
		msg.generateNewGUID();
		return msg;
	}
}
