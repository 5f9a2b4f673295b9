/*
 * Declares the persistence contract for the IM model: create, update, delete and select for users,
 * messages and chats, plus chat membership, pending-delivery and history queries. Its groups
 * mirror the tables DatabaseCreator builds: participant, message, chat, chat_participant and
 * pending_message. Every method declares throws Exception, so callers must catch or propagate any
 * failure.
 */
package com.belmemex.workplace.services.im.databaseLayer;

import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.PendingMessageVO;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.List;

/**
 * <p>
 *  CRUD operations and support methods for IM database layer.
 </p>
 */
public interface IDatabaseLayer {
	
	// //////////////////////////////////////
	// User Operations
	// //////////////////////////////////////
	
	public UserVO createUserVO(UserVO userVO) throws Exception;
	/**
	 * The user is found by belmemex name, which the schema keeps unique.
	 */
	public UserVO updateUserVO(String belmemexName, UserVO userVONewState) throws Exception;
	/**
	 * Users are looked up three ways: by the VO itself, by its GUID and by its local id.
	 */
	public boolean deleteUserVO(UserVO userVO) throws Exception;
	public UserVO selectUserVO(UserVO userVO) throws Exception;
	public UserVO selectUserVOByGUID(UserVO userVO) throws Exception;
	public UserVO selectUserVOByID(UserVO userVO) throws Exception;
	
	// //////////////////////////////////////	
	// Message Operations
	// //////////////////////////////////////	
	
	public MessageVO createMessageVO(MessageVO messageVO)throws Exception;
	/**
	 * Unlike updateUserVO, the target message is identified only by the VO passed in.
	 */
	public MessageVO updateMessageVO(MessageVO messageVONewState) throws Exception;
	/**
	 * Takes a raw id rather than a MessageVO, unlike the delete methods for users and chats.
	 */
	public boolean deleteMessageVO(int messageVOId) throws Exception;
	public MessageVO selectMessage(int messageVOId) throws Exception;
	
	// //////////////////////////////////////	
	// Chat Operations
	// //////////////////////////////////////	
	
	public ChatVO createChat(ChatVO chatVO, UserVO creator) throws Exception;
	/**
	 * Topic, chat name and creator arrive as separate arguments, matching the chat table's topic,
	 * chat_name and chat_creator columns.
	 */
	public ChatVO updateChatVO(ChatVO chatVO, String topic, String chatName, UserVO creator) throws Exception; 
	public boolean deleteChatVO(ChatVO chatVO) throws Exception;
	public ChatVO selectChatVO(ChatVO chatVO) throws Exception;
	/**
	 * For chats the GUID field holds the chat name (see ChatVO's constructors), which the UQ_Chat
	 * index keeps unique.
	 */
	public ChatVO selectChatVOByGUID(ChatVO chatVO) throws Exception;
	public ChatVO selectChatVOById(ChatVO chatVO) throws Exception;
	
	// //////////////////////////////////////	
	// Participants Operations
	// //////////////////////////////////////	

	//returns true if operation was successfull
	public boolean addParticipantToChat(ChatVO chatVO, UserVO userVO, 
			int status, int offlineDuringTheChat) throws Exception;
	/**
	 * Membership rows are keyed by the user and chat pair, which UQ_Participant_Id_Chat_Id allows
	 * only once.
	 */
	public boolean deleteParticipantFromChat(ChatVO chatVO, UserVO userVO) throws Exception;
	public List<UserVO> getChatParticipantsForChat(ChatVO chatVO) throws Exception;
	
	// //////////////////////////////////////	
	// Pending Messages Operations
	// //////////////////////////////////////	
	
	public void createPendingMessages(MessageVO messageVO, int status) throws Exception;
	/**
	 * Returns the per-participant delivery records for one message.
	 */
	public List<PendingMessageVO> getPendingMessagesForMessageVO(MessageVO messageVO) throws Exception;
	/**
	 * Removes the single row for one user and message pair; UQ_Participant_Id_Message_Id allows at
	 * most one.
	 */
	public boolean deletePendingMessage(UserVO userVO, MessageVO messageVO) throws Exception;
	
	// //////////////////////////////////////	
	// History Operations
	// //////////////////////////////////////	

	public List<MessageVO> getHistory(ChatVO chatVO, long fromTime) throws Exception;

}
