/*
 * Eagerly created singleton that forwards chat queries to a BusinessLogicLayerImpl;
 * setBusinessLogicLayer must run first because every query dereferences that field.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.workplace.services.im.busineslogic.BusinessLogicLayerImpl;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.List;

public class ChatManager {
	private static final ChatManager chatMgr = new ChatManager();
	private BusinessLogicLayerImpl businessLogicLayerImpl  = null;
	
	private ChatManager(){
	}
	
	public static ChatManager getInstance(){
		return chatMgr;
	}
	
	public void setBusinessLogicLayer(BusinessLogicLayerImpl businessLogicLayerImpl){
		this.businessLogicLayerImpl = businessLogicLayerImpl;
	}
	
	public ChatVO findChatByGUID(String GUID){
		// A ChatVO carrying only the GUID serves as the lookup key for selectChat.
		ChatVO chat = new ChatVO(GUID);
		return businessLogicLayerImpl.selectChat(chat);
	}

	public List<ChatVO> getAllChats(){
		return businessLogicLayerImpl.selectAllChats();
	}

	public List<UserVO> getAllUsersOfChat(ChatVO chat){
		return businessLogicLayerImpl.selectChatParticipantsForChat(chat);
	}
}
