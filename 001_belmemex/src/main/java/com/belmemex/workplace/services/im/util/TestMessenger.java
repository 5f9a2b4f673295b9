/*
 * Runs a scripted check of the business logic layer against a newly created database. It adds four
 * contacts, creates a chat, joins all four users to it, posts three outgoing messages from the
 * local user, loads the chat history and finally drops the tables. Each step prints its outcome as
 * a numbered RESULT line instead of asserting, so a false result does not stop the run.
 */
package com.belmemex.workplace.services.im.util;

import com.belmemex.workplace.services.im.busineslogic.BusinessLogicLayerImpl;
import com.belmemex.workplace.services.im.databaseLayer.DatabaseCreator;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.UserVO;

import java.util.Date;
import java.util.List;

public class TestMessenger {
    
    /**
     * Running report number; it keeps counting across repeated calls on the same instance.
     */
    int count;

    public void testBusinessLogic() {
        DatabaseCreator creator = new DatabaseCreator();

        int action = 0;
        
        boolean created = creator.createDatabase();
        // Reports whether the database was created; the steps below run whatever the outcome.
        writeReport(created);
        

        BusinessLogicLayerImpl blLayer = BusinessLogicLayerImpl.getInstance();
        
        UserVO user1 = new UserVO("user1");
        UserVO resultUser1 = blLayer.addUserToContacts(user1);
        // A positive id is taken as proof that the user was stored.
        writeReport(resultUser1.getId() > 0);
        
        UserVO user2 = new UserVO("user2");
        UserVO resultUser2 = blLayer.addUserToContacts(user2);
        writeReport(resultUser2.getId() > 0);
        
        UserVO user3 = new UserVO("user3");
        UserVO resultUser3 = blLayer.addUserToContacts(user3);
        writeReport(resultUser3.getId() > 0);
        
        UserVO user4 = new UserVO("user4");
        UserVO resultUser4 = blLayer.addUserToContacts(user4);
        writeReport(resultUser4.getId() > 0);
        
        ChatVO myChatVO = new ChatVO("myChatVO", "myTopic");
        ChatVO resultChat = blLayer.selectChat(myChatVO);
        // Later steps use the chat and users returned by the layer, whose ids were checked here,
        // not the objects built locally.
        writeReport(resultChat.getId() > 0);
        
        boolean joined = blLayer.addUserToChat(resultChat, resultUser1);
        writeReport(joined);
        joined = blLayer.addUserToChat(resultChat, resultUser2);
        writeReport(joined);
        joined = blLayer.addUserToChat(resultChat, resultUser3);
        writeReport(joined);
        joined = blLayer.addUserToChat(resultChat, resultUser4);
        writeReport(joined);
        
        // The message is built with id -1 and both dates set to now; the id returned by
        // addOutgoingMessage is what gets checked.
        MessageVO message = new MessageVO(-1, resultChat, blLayer.getLocalUserVO(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), "myContent1");
        MessageVO resultMessage = blLayer.addOutgoingMessage(message);
        writeReport(resultMessage.getId() > 0);
        
        message = new MessageVO(-1, resultChat, blLayer.getLocalUserVO(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), "myContent2");
        resultMessage = blLayer.addOutgoingMessage(message);
        writeReport(resultMessage.getId() > 0);
        
        message = new MessageVO(-1, resultChat, blLayer.getLocalUserVO(), new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), "myContent3");
        resultMessage = blLayer.addOutgoingMessage(message);
        writeReport(resultMessage.getId() > 0);
        
        List<MessageVO> history = blLayer.loadHistory(resultChat, 0L);
        // Expects exactly the three messages added above to come back from history loaded from 0L.
        writeReport(3 == history.size());
        
        System.out.println(history);
        // The tables are dropped last so the run leaves no data behind; the drop outcome is
        // printed twice.
        boolean isDropped = creator.dropTables();
        writeReport(isDropped);
        System.out.println("RESULT == " + isDropped);
    }

    
    private void writeReport(boolean value) {
        // The counter is appended directly after the value, so the third report of true prints
        // "RESULT == true3".
        System.out.println("RESULT == " + value + ++count);
    }
}
