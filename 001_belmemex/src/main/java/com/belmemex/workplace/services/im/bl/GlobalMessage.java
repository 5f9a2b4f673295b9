package com.belmemex.workplace.services.im.bl;

import java.io.Serializable;
import java.util.List;

/**
 * This class is used for the transport between peers. It does not include any
 * connections to the DB.
 */
public class GlobalMessage implements Serializable {

	private static final long serialVersionUID = -3396091056497823323L;

	/**
	 * a RUID of User who has the message in CHAT_PENDING_MESSAGES
	 */
	private String ownerGUID;
	/**
	 * <code>ChatMessage#messageId</code>
	 */
	private String messageGUID;
	/**
	 * RUID of chat table
	 */
	private String chatGUID;
	/**
	 * recipients RUID.
	 */
	private List<String> userGUIDs;

	/**
	 * message text
	 */
	private String text;

	public String getOwnerGUID() {
		return ownerGUID;
	}

	public void setOwnerGUID(String ownerGUID) {
		this.ownerGUID = ownerGUID;
	}

	public String getMessageGUID() {
		return messageGUID;
	}

	public void setMessageGUID(String messageGUID) {
		this.messageGUID = messageGUID;
	}

	public String getChatGUID() {
		return chatGUID;
	}

	public void setChatGUID(String chatGUID) {
		this.chatGUID = chatGUID;
	}

	public List<String> getUserGUIDs() {
		return userGUIDs;
	}

	public void setUserGUID(List<String> users) {
		this.userGUIDs = users;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

}
