/*
 * Declares what a chat window offers its callers. It covers adding messages and warnings,
 * reloading history for a range, updating a participant's picture, status and name, and moving the
 * window between minimized, restored and focused states. It also covers locking the chat and
 * reacting to messages that were or were not delivered.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.repository.LongBinaryItem;
import com.belmemex.workplace.services.analyzer.ChatSmiley;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.im.HistoryRange;

import java.util.Collection;
import java.util.List;

import org.eclipse.swt.events.SelectionListener;

public interface IChatWindow {
	
	public void addNewMessageListener(SelectionListener listener);
	
	public ChatSmiley getChatSmileyByFilePath(String text);
	
	public void setImage(UserVO user, LongBinaryItem image);
	
	public void setStatus(UserVO user);
	
	public void setName(UserVO user);
	
	public void reloadHistory(HistoryRange range);
	
	/**
	 * Both append methods declare the checked HistoryTooLongException, so callers must catch or
	 * rethrow it; appendWarning does not declare it.
	 */
	public void appendMessages(List<MessageVO> messages) throws HistoryTooLongException;
	
	public void appendMessage(MessageVO message) throws HistoryTooLongException;
	
	public void appendWarning(MessageVO message);
	
	public void minimize();
	
	public void restore(boolean switchFocus);
	
	public void openMinimized();
	
	public String getCurrentChatText();
	
	public boolean isClosed();
	
	public boolean isFocused();
	
	public boolean isVisible();
	
	public IChatWindow getChatWindow();
	
	public boolean isMinimized();
	
	public void forceActive();
	
	public ChatVO getChat();
	
	public HistoryRange getHistoryRange();
	
	/**
	 * Both delivery callbacks receive the chat along with the messages, so an implementation can
	 * check that the messages belong to its own chat.
	 */
	public void handleNotDeliveredMessages(ChatVO chat, Collection<MessageVO> msgs);
	
	public void handlePendingMessagesDelivered(ChatVO chat, Collection<MessageVO> msgs);
	
	public boolean close();
	
	public void lockChat();
	
	public void unlockChat();
	
	public boolean isLocked();
	
	public void setLocked(boolean isLocked);
	
	public void setWindowTitle(String title);
	
	public void setHistoryRange(HistoryRange hrange);
	
}
