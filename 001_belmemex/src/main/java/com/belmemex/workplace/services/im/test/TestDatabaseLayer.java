package com.belmemex.workplace.services.im.test;

import com.belmemex.database.ITransaction;
import com.belmemex.database.TransactionManager;
import com.belmemex.workplace.services.im.databaseLayer.DatabaseLayerImpl;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.PendingMessageVO;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Each test runs inside one TransactionManager transaction and deletes every row it created. Tests
 * reuse the GUIDs test1 to test3, so each must remove its rows before returning.
 */
public class TestDatabaseLayer extends TestCase{
	DatabaseLayerImpl databaseLayer = DatabaseLayerImpl.getInstance();

	/**
	 * Test creation and retrieval of users
	 */
	public void testParticipants() {
		try {
			TransactionManager.makeTransaction(new ITransaction() {

				@Override
				public Object doTransaction() throws Exception {
					
					//create one new UserVO
					UserVO user = databaseLayer.createUserVO(new UserVO("test1"));
					
					//retrieve user from db
					UserVO retrievedUser = databaseLayer.selectUserVO(new UserVO("test1"));
					// Looks up by the id of the GUID result, so both the GUID and the id lookups
					// are checked.
					UserVO retrievedUser2 = databaseLayer.selectUserVO(new UserVO(retrievedUser.getId()));
					
					Assert.assertEquals(user, retrievedUser);
					Assert.assertEquals(user, retrievedUser2);
					
					//delete the user
					Assert.assertTrue(databaseLayer.deleteUserVO(user));
					
					// The transaction result is not used by these tests.
					return new Boolean(true);
				}
				
			});
		} catch (Throwable e1) {
			// Rethrows without wrapping, so JUnit reports the original failure or exception.
			throw sneakyThrow(e1);
		}
	}

	/**
	 * Test creation and retrieval of Chats
	 */
	public void testChats() {
		try {
			TransactionManager.makeTransaction(new ITransaction() {

				@Override
				public Object doTransaction() throws Exception {
					
					//create one new UserVO
					UserVO creator = databaseLayer.createUserVO(new UserVO("test1"));
					
					ChatVO createdChat = databaseLayer.createChat(new ChatVO("chatName1", "topic1"), creator);
					ChatVO retrievedChat = databaseLayer.selectChatVO(new ChatVO(createdChat.getGUID()));
					ChatVO retrievedChat2 = databaseLayer.selectChatVO(new ChatVO(createdChat.getId()));
					
					Assert.assertEquals(createdChat, retrievedChat);
					Assert.assertEquals(createdChat, retrievedChat2);
					
					//create two new participants
					UserVO user1 = databaseLayer.createUserVO(new UserVO("test2"));
					databaseLayer.addParticipantToChat(createdChat, user1, 1, 1);
					
					UserVO user2 = databaseLayer.createUserVO(new UserVO("test3"));
					databaseLayer.addParticipantToChat(createdChat, user2, 1, 1);
					
					//check retrieved participants
					List expectedParticipants = new ArrayList();
					expectedParticipants.add(user1);
					expectedParticipants.add(user2);
					// List equality compares order, so participants must come back in the order
					// they were added.
					Assert.assertEquals(databaseLayer.selectChatParticipantsForChat(createdChat), expectedParticipants);
							
					//remove participants
					Assert.assertTrue(databaseLayer.deleteParticipantFromChat(createdChat, user1));
					// Removal runs in reverse of creation: participants, then the chat, then the
					// users.
					Assert.assertTrue(databaseLayer.deleteParticipantFromChat(createdChat, user2));
					
					//delete the chat
					Assert.assertTrue(databaseLayer.deleteChatVO(createdChat));
					
					//delete the users
					Assert.assertTrue(databaseLayer.deleteUserVO(creator));
					Assert.assertTrue(databaseLayer.deleteUserVO(user1));
					Assert.assertTrue(databaseLayer.deleteUserVO(user2));
					
					return new Boolean(true);
				}
				
			});
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
	}
	
	/**
	 * Test the creation and deletion of Messages
	 */
	public void testMessages() {
		try {
			TransactionManager.makeTransaction(new ITransaction() {

				@Override
				public Object doTransaction() throws Exception {

					/*Create three new UserVOs.
					 * 	user1 - creator of chat
					 * 	user2 - chat pariticipant
					 * 	user3 - chat pariticipant
					 */
					UserVO user1 = databaseLayer.createUserVO(new UserVO("test1"));
					UserVO user2 = databaseLayer.createUserVO(new UserVO("test2"));
					UserVO user3 = databaseLayer.createUserVO(new UserVO("test3"));
					
					//create one new chat
					ChatVO chat = databaseLayer.createChat(new ChatVO("topic1","chatName1"), user1);
					
					//add user2 to chat
					databaseLayer.addParticipantToChat(chat, user2, 1, 1);
					
					//add user3 to chat			
					databaseLayer.addParticipantToChat(chat, user3, 1, 1);
					
					Date currentDate = new Date(System.currentTimeMillis());
					
					//create one new message for chat
					MessageVO message = new MessageVO(-1, chat, user1, currentDate, currentDate, "myMessageContent " + currentDate);
					// -1 marks the message as not yet stored; the created message carries the
					// assigned id.
					MessageVO createdMessage =databaseLayer.createMessageVO(message);
					
					//check retrieved message
					MessageVO retrievedMessage = databaseLayer.selectMessage(new MessageVO(createdMessage.getId()));
					Assert.assertEquals(createdMessage, retrievedMessage);

					//delete the message
					Assert.assertTrue(databaseLayer.deleteMessageVO(createdMessage));
					
					//delete chat participants
					Assert.assertTrue(databaseLayer.deleteParticipantFromChat(chat, user2));
					Assert.assertTrue(databaseLayer.deleteParticipantFromChat(chat, user3));
				
					//remove the chat
					Assert.assertTrue(databaseLayer.deleteChatVO(chat));
					
					//remove the users
					
					Assert.assertTrue(databaseLayer.deleteUserVO(user1));
					Assert.assertTrue(databaseLayer.deleteUserVO(user2));
					Assert.assertTrue(databaseLayer.deleteUserVO(user3));
					
					return new Boolean(true);
				}
				
			});
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
		
	}
	
	/**
	 * Test the creation and deletion of pending messages
	 */
	public void testPendingMessages() {

		try {
			TransactionManager.makeTransaction(new ITransaction() {

				@Override
				public Object doTransaction() throws Exception {

					//	Create three new UserVOs user1 as creator of chat and user2, user3 for chat participants
					UserVO user1 = databaseLayer.createUserVO(new UserVO("test1"));
					UserVO user2 = databaseLayer.createUserVO(new UserVO("test2"));
					UserVO user3 = databaseLayer.createUserVO(new UserVO("test3"));
					
					//create one new chat
					ChatVO chat = databaseLayer.createChat(new ChatVO("topic1","chatName1"), user1);

					//add user2 to chat
					databaseLayer.addParticipantToChat(chat, user2, 1, 1);
					
					//add user3 to chat			
					databaseLayer.addParticipantToChat(chat, user3, 1, 1);
					
					Date currentDate = new Date(System.currentTimeMillis());
					
					//create one new message for chat
					MessageVO message = new MessageVO(-1, chat, user1, currentDate, currentDate, "myMessageContent " + currentDate);
					MessageVO createdMessage =databaseLayer.createMessageVO(message);
					
					//add pending message
					databaseLayer.createPendingMessages(createdMessage, 1);
					
					//check retrieved pending messages
					List retrievedPendingMessages = databaseLayer.selectPendingMessagesForMessageVO(createdMessage);
					Assert.assertEquals(2, retrievedPendingMessages.size());		//should be 2, one for every other user in the
																				//chat (user2 and user3)
					
					//delete pending messages
					Iterator it = retrievedPendingMessages.iterator();
					while(it.hasNext()){
						PendingMessageVO pendingMessage = (PendingMessageVO)it.next();
						// Each pending entry is removed by its user and message, and every removal
						// must report success.
						Assert.assertTrue(databaseLayer.deletePendingMessage(pendingMessage.getPendingUserVO(), pendingMessage.getMessageVO()));
					}
					
					//delete the message
					Assert.assertTrue(databaseLayer.deleteMessageVO(createdMessage));
					
					//delete chat participants
					Assert.assertTrue(databaseLayer.deleteParticipantFromChat(chat, user2));
					Assert.assertTrue(databaseLayer.deleteParticipantFromChat(chat, user3));
				
					//remove the chat
					Assert.assertTrue(databaseLayer.deleteChatVO(chat));
					
					//remove the users
					
					Assert.assertTrue(databaseLayer.deleteUserVO(user1));
					Assert.assertTrue(databaseLayer.deleteUserVO(user2));
					Assert.assertTrue(databaseLayer.deleteUserVO(user3));
					
					return new Boolean(true);
				}
				
			});
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
	
	}
	
	public void testUpdateUserAndChatVO() {
		
		try {
			TransactionManager.makeTransaction(new ITransaction() {

				@Override
				public Object doTransaction() throws Exception {
					
					UserVO creator = databaseLayer.createUserVO(new UserVO("test1"));
					
					creator.setGUID("testNew");
					databaseLayer.updateUserVO(creator);
					Assert.assertEquals("testNew", creator.getGUID());
					
					//update chat data
					UserVO newCreator = databaseLayer.createUserVO(new UserVO("newCreator"));
					
					ChatVO createdChat = databaseLayer.createChat(new ChatVO("topic1", "chatName1"), creator);
					// Changes topic, name and creator in one call; the id must stay the same.
					ChatVO retrievedChat = databaseLayer.updateChatVO(createdChat, "newTopic", "newChatName", newCreator);
					Assert.assertEquals(createdChat.getId(), retrievedChat.getId());
					Assert.assertEquals("newTopic", retrievedChat.getTopic());
					// The chat name is read back through getGUID().
					Assert.assertEquals("newChatName", retrievedChat.getGUID());
					Assert.assertEquals(newCreator, retrievedChat.getChatCreator());
					
					//delete the chat
					Assert.assertTrue(databaseLayer.deleteChatVO(createdChat));
					
					//delete the users
					Assert.assertTrue(databaseLayer.deleteUserVO(creator));
					Assert.assertTrue(databaseLayer.deleteUserVO(newCreator));
					
					return new Boolean(true);
				}
				
			});
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
		
	}

	/**
	 * Rethrows the given throwable unchanged, without wrapping checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so it never fails and the original throwable is
		// thrown. Returning RuntimeException lets callers write "throw sneakyThrow(e)" to end a
		// path. T is inferred as RuntimeException there, so no throws clause is needed.
		throw (T) thrown;
	}
}
