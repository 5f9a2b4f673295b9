/*
 * Runs a load test that fills the tables through Utils and then times repeated message writes on
 * one background thread. main sets count to 1001 and creates participants user1 to user1001. It
 * then has user1 create chats chatName2 to chatName1001 and joins userN to chatNameN. The worker
 * then runs 175 rounds of message writes into every such chat and prints the total time in
 * milliseconds.
 */
package com.belmemex.workplace.services.im.util;

import java.util.Random;

public class Worker implements Runnable {

    private static Random random = new Random();
    
    /**
     * Number of users; every loop except addParticipants skips index 0, so user1 gets no chat of
     * its own and acts as the sender and chat creator.
     */
    static int count;
    
    
    @Override
    public void run() {
        try {
            final long launchTime = System.currentTimeMillis();
            // Each round writes to all 1000 chats, so 175 rounds add 350000 messages and 175000
            // pending rows.
            for (int i = 0; i < 175; i++) {
                System.out.println("iteration N " + i);
                sendMessages();
            }
            final long duration = System.currentTimeMillis() - launchTime;
            System.out.println("REPORT DURATION is " + duration);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    private void sendMessages() throws Exception {
        // For each chat: user1 posts a message, it is queued as pending for that chat's user, then
        // that user posts a reply, giving 2000 messages per round.
        for (int i = 0; i < count; i++) {
            if (0 != i) {
                final int messageId = Utils.addMessage("chatName" + (i + 1), "user1", System.currentTimeMillis(), getRandomMessage());
                Utils.sendMessageToOne(messageId, "user" + (i + 1));
                
                Utils.addMessage("chatName" + (i + 1), "user" + (i + 1), System.currentTimeMillis(), getRandomMessage());
            }
        }
    }
    
    public static String getRandomMessage() {
        // 300 random bytes decoded with the platform default charset, so the text's length and
        // characters vary from call to call.
        final byte[] content = new byte[300];
        random.nextBytes(content);
        return new String(content);
    }
    
    public static void createChats() throws Exception {
        for (int i = 0; i < count; i++) {
            if (0 != i) {
                Utils.addChat("topic" + (i + 1), "chatName" + (i + 1), "user1");
            }
        }
    }
    
    public static void addParticipants() throws Exception {
        for (int i = 0; i < count; i++) {
            Utils.addParticipant("user" + (i + 1));
        }
    }
    
    public static void joinToChat() throws Exception {
        for (int i = 0; i < count; i++) {
            if (0 != i) {
                Utils.joinToChat("chatName" + (i + 1), "user" + (i + 1));
            }
        }
    }
    
    
    public static void main(String[] args) {
        try {
            // The order matters: chats need their creator user1 to exist, and joins need both the
            // chats and the users.
            count = 1001;
            addParticipants();
            createChats();
            joinToChat();
            new Thread(new Worker()).start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
