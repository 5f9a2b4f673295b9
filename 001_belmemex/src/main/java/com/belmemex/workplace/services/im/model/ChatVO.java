/*
 * Holds one chat: its numeric id, its name stored in the inherited GUID field, a topic, its
 * creator, a participant list and an optional message list. The participant list starts empty,
 * while messages stay null until set. Equality requires both id and GUID to match, and hashing is
 * inherited from ObjectVO.
 */
package com.belmemex.workplace.services.im.model;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 *  Represents IM chat conversation with its participants list.
 </p>
 */
public class ChatVO extends ObjectVO{
	
	/**
	 * Holds the chat creator, read and written through getChatCreator and setChatCreator.
	 */
	private UserVO userVO;
	private String topic;	
	/**
	 * Starts as an empty list; setChatParticipants stores the caller's list itself in place of
	 * this one.
	 */
	private List<UserVO> chatParticipants = new ArrayList<UserVO>();
	
	/**
	 * Null unless setMessages has been called.
	 */
	private List<MessageVO> messages;
	
	public ChatVO(){};
	
	/**
	 * The chat name is kept as the GUID, so getGUID returns it.
	 */
	public ChatVO(int id, String topic, String chatName, UserVO chatCreator){
		setId(id);
		this.topic = topic;
		setGUID(chatName);
		setChatCreator(chatCreator);		
	}
	
	/**
	 * Builds a chat with only an id, leaving the GUID null.
	 */
	public ChatVO(int id){
		setId(id);
	}
	
	public ChatVO(String guid, String topic){
		setGUID(guid);
		setTopic(topic);
	}
	
	/**
	 * The name alone becomes the GUID; id stays -1.
	 */
	public ChatVO(String chatName){
		setGUID(chatName);
	}
	
	public UserVO getChatCreator(){
		return userVO;
	}
	
	public void setChatCreator(UserVO userVO){
		this.userVO = userVO;
	}
	
	public String getTopic(){
		return topic;
	}
	
	public void setTopic(String topic){
		this.topic = topic;
	}
	
	public List<UserVO> getChatParticipants() {
		return chatParticipants;
	}
	
	public void setChatParticipants(List<UserVO> chatParticipants) {
		this.chatParticipants = chatParticipants;
	}
	
	public List<MessageVO> getMessages() {
		return messages;
	}
	
	public void setMessages(List<MessageVO> messages) {
		this.messages = messages;
	}
	
	
	/**
	 * Both id and GUID must match. This object's GUID must be non-null, or a NullPointerException
	 * is thrown. The inherited hashCode is constant, so equal chats hash alike.
	 */
	public boolean equals(Object obj){
		if (this == obj) 
			return true;
		if (!(obj instanceof ChatVO)){
			return false;
		}
		else {
		ChatVO chatVO = (ChatVO)obj;
		if (getId() != chatVO.getId() || !getGUID().equals(chatVO.getGUID()))
			return false;
		return true;
		}
	}
	
	/**
	 * The creator is concatenated rather than called directly, so a null creator prints as "null"
	 * instead of throwing.
	 */
	public String toString(){
		
		StringBuilder resBuilder = new StringBuilder();
		resBuilder.append("---ChatVO---\n");
		resBuilder.append("id == " + getId() + "\n");
		resBuilder.append("topic == " + topic + "\n");
		resBuilder.append("chatName == " + getGUID() + "\n");
		resBuilder.append("chatCreator == " + getChatCreator() + "\n");
		resBuilder.append("---ENDChatVO---\n");
		return resBuilder.toString(); 
	}
	
	
}
