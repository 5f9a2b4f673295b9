/*
 * Drives BusinessLogicLayerImpl end to end from a main method: registers four contacts, resolves a
 * chat by name, adds all four to it, sends three messages from the local user and prints the
 * loaded history. Calls run in sequence inside one try block, so the first exception stops the run
 * and is only logged.
 */
package com.belmemex.workplace.services.im.databaseLayer;

import com.belmemex.workplace.services.im.busineslogic.BusinessLogicLayerImpl;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * Test class. Launches some functions on business logic layer.
 * </p>
 * 
 */
public class TestEmulator {
	private static Logger logger = Logger
			.getLogger(TestEmulator.class);




	public void test() {
		BusinessLogicLayerImpl blImpl = BusinessLogicLayerImpl.getInstance();
		try {

			UserVO userVO1 = new UserVO("user1");
			// Each returned UserVO replaces the local one, so later calls get whatever the layer
			// returned rather than the name-only object.
			userVO1 = blImpl.addUserToContacts(userVO1);
			UserVO userVO2 = new UserVO("user2");
			userVO2 = blImpl.addUserToContacts(userVO2);
			
			UserVO userVO3 = new UserVO("user3");
			userVO3 = blImpl.addUserToContacts(userVO3);
			
			UserVO userVO4 = new UserVO("user4");
			userVO4 = blImpl.addUserToContacts(userVO4);
			
			ChatVO chatVO = new ChatVO("myChatVO", "myTopic");
			// The chat is looked up by name "myChatVO", and the result replaces the local object
			// before members are added.
			chatVO = blImpl.selectChat(chatVO);
			blImpl.addUserToChat(chatVO, userVO1);
			blImpl.addUserToChat(chatVO, userVO2);
			blImpl.addUserToChat(chatVO, userVO3);
			blImpl.addUserToChat(chatVO, userVO4);
			
			System.out.println();

			// Id -1 equals ObjectVO's unset default; created and received times are both set to
			// now.
			MessageVO msgVO = new MessageVO(-1, chatVO, blImpl.getLocalUserVO(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), "myContent1");
			blImpl.addOutgoingMessage(msgVO);
			
			msgVO = new MessageVO(-1, chatVO, blImpl.getLocalUserVO(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), "myContent2");
			blImpl.addOutgoingMessage(msgVO);
			
			msgVO = new MessageVO(-1, chatVO, blImpl.getLocalUserVO(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), "myContent3");
			blImpl.addOutgoingMessage(msgVO);
			
			
			// A fromTime of 0L asks for history from the earliest possible time.
			List histories = blImpl.loadHistory(chatVO, 0L);
			System.out.println(histories);
			System.out.println();
		} catch (Exception e) {
			// Any failure in the steps above ends the run here.
			logger.error(e);
		}
	}

	
	public static void main(String[] args){
		new TestEmulator().test();
	}
}
