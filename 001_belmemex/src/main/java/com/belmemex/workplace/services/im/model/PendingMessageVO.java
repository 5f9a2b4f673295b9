/*
 * Pairs one participant with one message and records whether delivery is pending or confirmed,
 * using the two status constants. It keeps its own int id and does not extend ObjectVO, so
 * equality falls back to object identity.
 */
package com.belmemex.workplace.services.im.model;

/**
 * <p>
 * Represents participant's pending message status.
 *
 */
public class PendingMessageVO {

	private int id;
	private UserVO userVO;
	private int status;
	/**
	 * Not set by the constructor, so it stays 0 until setOfflineDuringChat is called.
	 */
	private int offlineDuringChat;
	private MessageVO messageVO;
	
	/**
	 * Values stored in status; the constructor accepts any int without checking it against these.
	 */
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_CONFIRMED = 1;
	
	public PendingMessageVO(int id, UserVO userVO, MessageVO messageVO, int status){
		this.id = id;
		this.userVO = userVO;
		this.messageVO = messageVO;
		this.status = status;
	}
	
	
	public UserVO getPendingUserVO(){
		return userVO;
	}
	
	public void setPendingUserVO(UserVO userVO){
		this.userVO = userVO;
	}
	
	public void setPendingMessageStatus(int status){
		this.status = status;
	}
	
	public int getPendingMessageStatus(){
		return status;
	}
	
	public MessageVO getMessageVO(){
		return messageVO;
	}
	
	public void setMessageVO(MessageVO messageVO){
		this.messageVO = messageVO;
	}
	

	public int getOfflineDuringChat() {
		return offlineDuringChat;
	}


	public void setOfflineDuringChat(int offlineDuringChat) {
		this.offlineDuringChat = offlineDuringChat;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	/**
	 * The message and user must both be non-null, since toString is called on each;
	 * offlineDuringChat is not printed.
	 */
	public String toString(){
		StringBuilder resBuilder = new StringBuilder();
		resBuilder.append("---PendingMessageVO---\n");
		resBuilder.append("id == " + getId() + "\n");
		resBuilder.append("messageVO == " + messageVO.toString() + "\n");
		resBuilder.append("userVO == " + userVO.toString() + "\n");
		resBuilder.append("status == " + status + "\n");
		resBuilder.append("---ENDPendingMessageVO---\n");
		return resBuilder.toString(); 
	}
	
	
}
