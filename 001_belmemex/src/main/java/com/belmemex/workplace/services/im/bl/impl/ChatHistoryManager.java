/*
 * Loads a chat's message history from the business-logic layer and rewrites each message's creator
 * through ContactManager before returning the list. The layer is a static field, so
 * setBusinessLogicLayer must be called before any instance calls getHistory.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.workplace.services.im.busineslogic.BusinessLogicLayerImpl;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ChatHistoryManager {
	private static BusinessLogicLayerImpl businessLogicLayer = null;
		
	public static void setBusinessLogicLayer(BusinessLogicLayerImpl businessLogicLayer) {
		ChatHistoryManager.businessLogicLayer = businessLogicLayer;
	}

	public List<MessageVO> getHistory(ChatVO chatVO, Date startDate){
		// startDate must be non-null; it is passed down as epoch milliseconds.
		List<MessageVO> allHistory = businessLogicLayer.loadHistory(chatVO, startDate.getTime());
		Iterator<MessageVO> iter = allHistory.iterator();
		while(iter.hasNext()){
			MessageVO tmpMessageVO = iter.next();
			// Creators are replaced in place, so the returned list is the same object loadHistory
			// produced.
			tmpMessageVO.setCreator(ContactManager.getInstance().convertDbUserVO(tmpMessageVO.getCreator()));
		}
		return allHistory;
	}
}
