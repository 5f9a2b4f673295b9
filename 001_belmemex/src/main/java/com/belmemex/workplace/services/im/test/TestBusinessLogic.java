/*
 * Runs one end-to-end scenario through the business-logic singleton against a freshly created
 * database. It adds four contacts, obtains a chat, joins all four to it, sends three messages as
 * the local user, and expects the chat history to hold exactly those three. Each step depends on
 * ids produced by the previous one, so the order matters.
 */
package com.belmemex.workplace.services.im.test;

import com.belmemex.workplace.services.im.busineslogic.BusinessLogicLayerImpl;
import com.belmemex.workplace.services.im.databaseLayer.DatabaseCreator;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

public class TestBusinessLogic extends TestCase {

	public void testBusinessLogic(){
		
		DatabaseCreator databaseCreator = new  DatabaseCreator();
		// Tables must exist before the singleton is used; the test stops here if creation reports
		// failure.
		assertTrue(databaseCreator.createDatabase());
		
		BusinessLogicLayerImpl businessLogic = BusinessLogicLayerImpl.getInstance();

		/*
		 * Add some users to the contact list.
		 */
		UserVO myUser1 = new UserVO("user1");
		// The returned instance is kept because it carries the id assigned on insert, which later
		// chat membership relies on.
		myUser1 = businessLogic.addUserToContacts(myUser1);
		assertTrue(myUser1.getId() > 0);

		UserVO myUser2 = new UserVO("user2");
		myUser2 = businessLogic.addUserToContacts(myUser2);
		assertTrue(myUser2.getId() > 0);

		UserVO myUser3 = new UserVO("user3");
		myUser3 = businessLogic.addUserToContacts(myUser3);
		assertTrue(myUser3.getId() > 0);

		UserVO myUser4 = new UserVO("user4");
		myUser4 = businessLogic.addUserToContacts(myUser4);
		assertTrue(myUser4.getId() > 0);
		
		/*
		 * Create chat and invite new users.
		 *
		 */
		ChatVO myChat = new ChatVO("myChatVO","myTopic");
		
		// The chat must come back with a positive id before users can be added to it.
		myChat = businessLogic.selectChat(myChat);
		assertTrue(myChat.getId() > 0);
		
		//add myUser1 to myChat
		boolean resultBoolean = businessLogic.addUserToChat(myChat, myUser1);
		assertTrue(resultBoolean);
		
		//add myUser2 to myChat
		resultBoolean = businessLogic.addUserToChat(myChat, myUser2);
		assertTrue(resultBoolean);

		//add myUser3 to myChat
		resultBoolean = businessLogic.addUserToChat(myChat, myUser3);
		assertTrue(resultBoolean);
		
		//add myUser4 to myChat
		resultBoolean = businessLogic.addUserToChat(myChat, myUser4);
		assertTrue(resultBoolean);
		
		
		/*
		 * Add some messages to the chat.
		 */
		MessageVO myMessage1 = new MessageVO(-1, myChat, businessLogic.getLocalUserVO(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), "myContent1");
		// Each message starts with id -1 and has the local user as sender; the returned copy must
		// carry a positive id.
		myMessage1 = businessLogic.addOutgoingMessage(myMessage1);
		assertTrue(myMessage1.getId() > 0);

		MessageVO myMessage2 = new MessageVO(-1, myChat, businessLogic.getLocalUserVO(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), "myContent2");
		myMessage2 = businessLogic.addOutgoingMessage(myMessage2);
		assertTrue(myMessage2.getId() > 0);
		
		MessageVO myMessage3 = new MessageVO(-1, myChat, businessLogic.getLocalUserVO(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), "myContent3");
		myMessage3 = businessLogic.addOutgoingMessage(myMessage3);
		assertTrue(myMessage3.getId() > 0);
		
		/*
		 * Get the history of the chat resource.
		 */
		List myMessages = businessLogic.loadHistory(myChat, 0);
		// Three is expected because exactly three messages were added to this chat after the
		// database was created.
		assertEquals(3, myMessages.size());
		
		System.out.println(myMessages);
		
		// Any failed assertion above throws before this point, so the tables are dropped only when
		// every step passed.
		assertTrue(databaseCreator.dropTables());
	}
}
