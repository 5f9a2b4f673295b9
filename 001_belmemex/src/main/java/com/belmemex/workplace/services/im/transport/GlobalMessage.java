/*
 * Instant message with chat content: owner, message and chat GUIDs, text, a list of user GUIDs,
 * and created and sent times kept as strings. OutgoingBundle serializes lists of these into
 * packets, and IncomingBundle deserializes them back.
 */
package com.belmemex.workplace.services.im.transport;

import com.belmemex.workplace.services.im.model.MessageVO;

import java.util.List;

public class GlobalMessage extends InstantMessage {

	/**
	 * Changing this value stops already serialized messages from deserializing into this class.
	 */
	private static final long serialVersionUID = 761872556359367792L;

	private String ownerGUID;
    private String messageGUID;
    private String chatGUID;
    private String text;
    private String createdTime;
    private String sentTime;
    /**
     * transient, so Java serialization skips it and a deserialized message holds null here.
     */
    private transient MessageVO messageVO = null;

    /**
     * getUserGUID and setUserGUID read and write this list; the setter stores the given list
     * itself.
     */
    private List<String> userGUIDs;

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

    public List<String> getUserGUID() {
        return userGUIDs;
    }

    public void setUserGUID(List<String> userGUIDs) {
        this.userGUIDs = userGUIDs;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public MessageVO getMessageVO() {
        return messageVO;
    }

    public void setMessageVO(MessageVO messageVO) {
        this.messageVO = messageVO;
    }

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getSentTime() {
		return sentTime;
	}

	public void setSentTime(String sentTime) {
		this.sentTime = sentTime;
	}
}
