/*
 * Declares the instant-messaging controller that the chat UI calls. It opens chats by user, by
 * chat object or by id, and looks up recent chats, participants, statuses, pictures and the latest
 * message. It also sends messages, exports history to files, shows profiles and notifications, and
 * adds, removes or invites contacts of several kinds. OpenChatAction uses it through
 * openChatByUserVO and openExistingChat(chat, false).
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.repository.LongBinaryItem;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.services.cud.userinfo.EmailContactAdapter;
import com.belmemex.services.cud.userinfo.SocialContactAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.im.HistoryRange;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;

public interface IUIController {

	public void openChatByUserVO(UserVO aUserVO);

	public List<ChatVO> getRecentChats();

	public List<UserVO> getUserVOByChat(ChatVO aChatVO);

	public int getStatusForUser(UserVO userVO);

	public boolean openExistingChat(ChatVO aChatVO, boolean minimized);
	
	/**
	 * This overload also takes the HistoryRange of messages to show when the chat opens.
	 */
	public boolean openExistingChat(ChatVO aChatVO, boolean minimized,HistoryRange range);

	/**
	 * The chat id is a boxed Integer, so a caller can pass null; how that is handled depends on
	 * the implementation.
	 */
	public boolean openExistingChatById(Integer chatId);

	public boolean openExistingChatById(Integer chatId, boolean minimized);

	public ChatVO getChatVObyId(Integer chatId);

	/**
	 * This takes the concrete IMChatWindow rather than the IChatWindow interface, so only that
	 * window class can receive ranged history.
	 */
	public void postRangedHistoryToChat(ChatVO chat, IMChatWindow window,
			HistoryRange range);

	public MessageVO getLatestChatMessage(ChatVO chat);

	public void sendMessage(ChatVO chatVO, String messageText);

	public LongBinaryItem getImageByUserVO(UserVO userVO);
	public Set<IMChatWindow> getActiveChats();


	/**
	 * Members without the public modifier are still public, because every interface method is
	 * implicitly public.
	 */
	void openIMPageBook();

	void showProfileByUserVO(Shell shell, UserVO userVO);

	boolean showProfileByBelmemexName(Shell shell, String belmemexCreatedName);

	public UserVO getUserVOByBelmemexName(String belmemexCreatedName);

	public boolean saveMessagesHistoryToFile(ChatVO chat, String filePathName);
	/**
	 * This overload lets the caller choose the character set of the written file.
	 */
	public boolean saveMessagesHistoryToFile(ChatVO chat, String filePathName,Charset charset);

	public boolean saveChatsHistoryToFile(String[] locations, String filePathName);

	public void showNotification(ChatVO chat, MessageVO message);

	public void stop();
	
	public boolean removeContactList(List<UserVO> users);
	public boolean inviteContactListContacts(IDynamicSpaceAdapter adapter, List<UserVO> users);
	public boolean inviteCUDContacts(IDynamicSpaceAdapter adapter, List<BaseUserInfo> contacts);
	public boolean inviteEMailContacts(IDynamicSpaceAdapter adapter, List<EmailContactAdapter> contacts, String title, String message);		
	
	public boolean addBelmemexContacts(List<BaseUserInfo> users);
	public boolean addUsersToContacts(List<UserVO> users);
	public boolean addEmailContacts(List<EmailContactAdapter> emailContacts, String title, String body);
	/**
	 * Takes the network id as a long, then two separate title and body pairs, and then the
	 * contacts to add.
	 */
	public boolean addSNContacts(long snId, String title, String body, List<SocialContactAdapter> socialContacts, String title1, String body1);
	
	public boolean chatHasNotDeliveredMessages(ChatVO chat);
	

}
