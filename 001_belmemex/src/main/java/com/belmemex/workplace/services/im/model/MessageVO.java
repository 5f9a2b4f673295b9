/*
 * Holds one chat message: its chat, creator, creation and receipt times, text, per-recipient
 * pending records and a pending flag. Ids and GUIDs come from ObjectVO, whose equals is used
 * unchanged: objects match by id, or by GUID when either id is -1. Hashing is ObjectVO's constant
 * value.
 */
package com.belmemex.workplace.services.im.model;

import java.util.Date;
import java.util.List;

/**
 * <p>
 *  Represents IM chat conversation message.
 </p>
 */
public class MessageVO extends ObjectVO{
	/**
	 * Both times are java.util.Date objects stored as passed, without copying.
	 */
	private Date receivedDateTime;
	private Date createdDateTime;
	private ChatVO chatVO;
	private UserVO userVO;
	private String text;
	/**
	 * Null until setPendingMessageVOs is called.
	 */
	private List<PendingMessageVO> pendingMessageVOs;
	
	/**
	 * Starts false and is set only through setPending, separately from the pendingMessageVOs list.
	 */
	private boolean isPending = false;
	
	public MessageVO(){};

	public MessageVO(int id){
		
		setId(id);
	}
	
	/**
	 * Leaves the GUID null; use the seven-argument form when a GUID is known.
	 */
	public MessageVO(int id, ChatVO chatVO, UserVO userVO, Date createdDateTime, Date receivedDateTime, String text){
		setId(id);
		this.chatVO = chatVO;
		this.userVO = userVO;
		this.createdDateTime = createdDateTime;
		this.receivedDateTime = receivedDateTime;
		this.text = text;
	}
	
	/**
	 * Same as the constructor above, with a GUID; setting it before the id has no effect on the
	 * result.
	 */
	public MessageVO(int id, String guid, ChatVO chatVO, UserVO userVO, Date createdDateTime, Date receivedDateTime, String text){
		setGUID(guid);
		setId(id);
		this.chatVO = chatVO;
		this.userVO = userVO;
		this.createdDateTime = createdDateTime;
		this.receivedDateTime = receivedDateTime;
		this.text = text;
	}
	
	
	public ChatVO getChat(){
		return chatVO;
	}
	
	public void setChat(ChatVO chatVO){
		this.chatVO = chatVO;
	}
	
	public UserVO getCreator(){
		return userVO;
	}
	
	public void setCreator(UserVO userVO){
		this.userVO = userVO;
	}
	
	public Date getReceiveTime(){
		return receivedDateTime;
	}
	
	public void setReceiveTime(Date receivedDateTime){
		this.receivedDateTime = receivedDateTime;
	}
	
	public Date getCreatedTime(){
		return createdDateTime;
	}
	
	public void setCreatedTime(Date createdDateTime){
		this.createdDateTime = createdDateTime;
	}
	
	public String getText(){
		return text;
	}
	
	public void setText(String text){
		this.text = text;
	}
	
	public List<PendingMessageVO> getPendingMessageVOs() {
		return pendingMessageVOs;
	}

	public void setPendingMessageVOs(List<PendingMessageVO> pendingMessageVOs) {
		this.pendingMessageVOs = pendingMessageVOs;
	}


	/**
	 * chatVO.toString() and userVO.toString() are called directly, so both the chat and the
	 * creator must be set before printing, or a NullPointerException is thrown.
	 */
	public String toString(){
		StringBuilder resBuilder = new StringBuilder();
		resBuilder.append("---MessageVO---\n");
		resBuilder.append("id == " + getId() + "\n");
		// The chat's own multi-line block is nested inside this message's block.
		resBuilder.append("chatVO == " + chatVO.toString() + "\n");
		resBuilder.append("userVO == " + userVO.toString() + "\n");
		resBuilder.append("createdDateTime == " + createdDateTime + "\n");
		resBuilder.append("receivedDateTime == " + receivedDateTime + "\n");
		resBuilder.append("text == " + text + "\n");
		resBuilder.append("---ENDMessageVO---\n");
		return resBuilder.toString(); 
	
	}

	public boolean isPending() {
		return isPending;
	}

	public void setPending(boolean isPending) {
		this.isPending = isPending;
	}
	
}
