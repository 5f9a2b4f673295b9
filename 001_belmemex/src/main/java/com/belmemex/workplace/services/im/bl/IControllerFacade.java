package com.belmemex.workplace.services.im.bl;

import com.belmemex.repository.LongBinaryItem;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.services.cud.userinfo.ContactAdapter;
import com.belmemex.services.cud.userinfo.EmailContactAdapter;
import com.belmemex.services.cud.userinfo.SocialContactAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.im.IUIChatHandler;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface IControllerFacade {


	/** open chat, add it to the recent list, if needed. get pending messages */
	ChatVO openChat(final ChatVO chat);
	
	/** open chat by receiver. if chat not exsit create it */
	ChatVO openChatByReceiver(final UserVO receiver);

	void sendMessage(final ChatVO chat, final String message);
	
	/**
	 * @param global the message will send to all users if they are online
	 */
	void sendMessage(final ChatVO chat, final String message, final boolean global);

	public List<MessageVO> getHistoryByChat(final ChatVO chat, final String offset);

	public List<UserVO> getUserForChat(final ChatVO chat);

	/**
	 * UserVO contains the instance of user which has a connection to DB.
	 * The data inside the user are not guarantied. We should check the
	 * connection and type of account first without get any other data.
	 */
	Collection<UserVO> getAllContacts();

	/**
	 * @return true if operation succses
	 */
	boolean confirmContact(final UserVO selectedUserVO);

	boolean declineContact(final UserVO selectedUserVO);

	/**
	 * @return true if one of the contacts in List were removed
	 */
	boolean removeContactList(List<UserVO> contact);

	boolean removeNotifications(final ChatVO chat);

	Set<UserVO> getAllExistingUsersFromDB();

	void registerChatHandler(IUIChatHandler uiChatHandler);

	/**
	 * full chat list
	 */
	List<ChatVO> getRecentChats();

	LongBinaryItem getUserImage(final UserVO user);

	/**
	 * receive message from any peers
	 * 
	 * @param messages
	 *            collection of GlobalMessage
	 */
	void receiveMessage(List<com.belmemex.workplace.services.im.transport.GlobalMessage> messages);

	void stop();

	boolean inviteContactListContacts(IDynamicSpaceAdapter dynamicSpace,
			List<UserVO> contacts);

	/**
	 * send invitation to belmemex contacts
	 */
	boolean inviteCUDContacts(IDynamicSpaceAdapter dynamicSpace,
			List<BaseUserInfo> users);

	/**
	 * send invitation to emails
	 */
	boolean inviteEMailContacts(IDynamicSpaceAdapter dynamicSpace,
			List<EmailContactAdapter> users, String location,
			String description);
	
	/**
	 * Use this method as follows: After you execute addSNContacts or addEmailContacts
	 * (but of course only after adding contacts as belmemex users), call this method for invite contacts
	 * Here we do the following: send invitation message using contactList if contact is online belmemex user
	 * and using mail if contact is offline belmemex user or not belmemex user
	 */
	boolean addBelmemexContacts(List<BaseUserInfo> list);
	
	/**
	 * This method is for import to belmemex contact list follows by select from DB
	 */
	boolean addUsersToContactList(List<UserVO> contactList);
	
	/**
	 * Return list of contact adapters that were added as belmemex users into DB 
	 */
	List<ContactAdapter> addEmailContacts(List<EmailContactAdapter> contacts, String subject, String text);

	/**
	 * Return list of contact adapters that were added as belmemex users into DB
	 * @param pText join message
	 * @param subject subject of join message
	 */
	List<ContactAdapter> addSNContacts(long networkId, String id, String token, List<SocialContactAdapter> contacts, String subject, String pText);

	/**
	 * Use this method as follows: first you check if that contact in DB via getAllExistingUsersFromDB,
	 * then if user is invalid, then call this method to know what to do - send campaign or invite via
	 * social networks
	 * @param inviteMsg chat join text
	 */
	boolean processNotExistedContact(final UserVO contact, boolean isSocialEmail, String inviteMsg);
}
