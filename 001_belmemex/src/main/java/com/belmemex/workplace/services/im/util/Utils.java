/*
 * Provides test helpers that insert participants, chats, messages, pending deliveries and chat
 * memberships into the IM_SCHEMA tables over the shared ConnectionUtils connection. Primary keys
 * come from static counters that start at zero and are incremented before each insert. For that
 * reason, loading the class first empties all five tables so the new ids do not collide with old
 * rows. Foreign keys are resolved in the SQL by sub-selects on chat name and participant name, so
 * those names must already exist and be unique. Every method is static and synchronized on the
 * class, and none commits, so rows last only after ConnectionUtils.commit.
 */
package com.belmemex.workplace.services.im.util;

import com.belmemex.workplace.services.im.model.PendingMessageVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;

public class Utils {
    
    private static final String PARTICIPANT = "IM_SCHEMA.participant";
    private static final String CHAT = "IM_SCHEMA.chat";
    private static final String MESSAGE = "IM_SCHEMA.message";
    private static final String CHAT_PARTICIPANT = "IM_SCHEMA.chat_participant";
    private static final String PENDING_MESSAGE = "IM_SCHEMA.pending_message";

    /**
     * Scalar sub-select that turns a chat name into its id inside an insert; more than one
     * matching row makes the statement fail.
     */
    private static final String INNER_CHATID_BY_CHAT_NAME = 
            "select id " + 
            "from " + CHAT + " where chat_name=?";
    
    /**
     * Scalar sub-select that turns a participant name into its id, matched on belmemex_name.
     */
    private static final String INNER_PARTICIPANT_ID_BY_PARTICIPANT_NAME = 
            "select id " + 
            "from " + PARTICIPANT + " where belmemex_name=?";
    
    /**
     * Last id handed out for each table; clearTables does not reset them, so ids keep rising after
     * the tables are emptied.
     */
    public static int participantId;
    public static int chatId;
    public static int messageId;
    /**
     * Counts calls to sendMessageToOne, failed ones included, because it is incremented before the
     * insert.
     */
    public static int messageCount;
    
    static {
        try {
            // Runs on first use of the class, so the first call to any method here opens the
            // connection and empties the tables; a failure is only printed and the class still
            // loads.
            clearTables();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    public static synchronized int addParticipant(final String belmemexName) throws Exception {
        final Connection connection = ConnectionUtils.getDerbyEmbeddedConnection();
        PreparedStatement preparedStatement = null;
        int result = 0;
        try {
            final String query = "insert into " + PARTICIPANT + "(id,belmemex_name) values (?, ?)";
            preparedStatement = connection.prepareStatement(query);
            // The counter moves before the insert, so a failed insert skips an id; with
            // participantId at 4, a failure leaves it at 5 and the next success gets 6.
            preparedStatement.setInt(1, ++participantId);
            preparedStatement.setString(2, belmemexName);
            result = preparedStatement.executeUpdate();
        } finally {
            if (null != preparedStatement) {
                preparedStatement.close();
            }
        }
        // Returns the new id when exactly one row was inserted, otherwise -1.
        return result == 1 ? participantId : -1;
    }
    
    public static synchronized int addChat(final String topic, final String chatName, final String chatCreator) throws Exception {
        final Connection connection = ConnectionUtils.getDerbyEmbeddedConnection();
        PreparedStatement preparedStatement = null;
        int result = 0;
        try {
            // The creator column gets the id of the participant named chatCreator, so the fourth
            // parameter is a name, not an id.
            final String query = "insert into " + CHAT + "(id, topic, chat_name, chat_creator) values (?, ?, ?, (" + INNER_PARTICIPANT_ID_BY_PARTICIPANT_NAME + "))";
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setInt(1, ++chatId);
            preparedStatement.setString(2, topic);
            preparedStatement.setString(3, chatName);
            preparedStatement.setString(4, chatCreator);
            result = preparedStatement.executeUpdate();
        } finally {
            if (null != preparedStatement) {
                preparedStatement.close();
            }
        }
        return result == 1 ? chatId : -1;
    }
    
    public static synchronized int addMessage(final String chatName, final String participantName, final long creationDate, final String content) throws Exception {
        final Connection connection = ConnectionUtils.getDerbyEmbeddedConnection();
        PreparedStatement preparedStatement = null;
        int result = 0;
        try {
            // Parameters bind in SQL order: id, chat name, participant name, creation time, then
            // text; the database supplies the received time.
            final String query = "insert into " + MESSAGE + "(id, chat_id, msg_creator_id, created_time_gmt, received_time_gmt, text) " + 
                                 "values (?, (" + INNER_CHATID_BY_CHAT_NAME + "), (" + INNER_PARTICIPANT_ID_BY_PARTICIPANT_NAME + "), ?, CURRENT_TIMESTAMP, ?)";
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setInt(1, ++messageId);
            preparedStatement.setString(2, chatName);
            preparedStatement.setString(3, participantName);
            // creationDate is taken as epoch milliseconds.
            preparedStatement.setTimestamp(4, new Timestamp(creationDate));
            preparedStatement.setString(5, content);
            result = preparedStatement.executeUpdate();
        } finally {
            if (null != preparedStatement) {
                preparedStatement.close();
            }
        }
        return result == 1 ? messageId : -1;
    }
    
    public static synchronized void sendMessageToAll(final int messageId, final List<String> participantNames) throws Exception {
        // Recipients are inserted one by one; if one fails, earlier rows stay in the open
        // transaction and later recipients are skipped.
        for (final String participantName: participantNames) {
            sendMessageToOne(messageId, participantName);
        }
    }
    
    public static synchronized void sendMessageToOne(final int messageId, final String participantName) throws Exception {
        ++messageCount;
        final Connection connection = ConnectionUtils.getDerbyEmbeddedConnection();
        PreparedStatement preparedStatement = null;
        try {
            final String query = "insert into " + PENDING_MESSAGE + "(participant_id, message_id, status) values((" + INNER_PARTICIPANT_ID_BY_PARTICIPANT_NAME + "),?, ?)";
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setString(1, participantName);
            preparedStatement.setInt(2, messageId);
            // Each call adds one row marked STATUS_PENDING for the named participant and the given
            // message id.
            preparedStatement.setInt(3, PendingMessageVO.STATUS_PENDING);
            preparedStatement.executeUpdate();
        } finally {
            if (null != preparedStatement) {
                preparedStatement.close();
            }
        }
    }
    
    public static synchronized void joinToChat(final String chatName, final String participantName) throws Exception {
        final Connection connection = ConnectionUtils.getDerbyEmbeddedConnection();
        PreparedStatement preparedStatement = null;
        try {
            final String query = "insert into " + CHAT_PARTICIPANT + "(participant_id, chat_id, status, offline_during_chat) " +
                                  "values((" + INNER_PARTICIPANT_ID_BY_PARTICIPANT_NAME + "), " +
                                         "(" + INNER_CHATID_BY_CHAT_NAME + "), ?, ?" +
                                         ")";
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setString(1, participantName);
            preparedStatement.setString(2, chatName);
            // Every join writes 1 to both status and offline_during_chat.
            preparedStatement.setInt(3, 1);
            preparedStatement.setInt(4, 1);
            preparedStatement.executeUpdate();
        } finally {
            if (null != preparedStatement) {
                preparedStatement.close();
            }
        }
    }
    
    /**
     * Deletes rows that reference others first: memberships and pending rows, then messages, then
     * chats, then participants.
     */
    public static synchronized void clearTables() throws Exception {
        final Connection connection = ConnectionUtils.getDerbyEmbeddedConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("delete from " + CHAT_PARTICIPANT);
            preparedStatement.executeUpdate();
            // Each statement is closed before the next is prepared, because the finally block only
            // closes whichever statement was last opened.
            preparedStatement.close();
            
            preparedStatement = connection.prepareStatement("delete from " + PENDING_MESSAGE);
            preparedStatement.executeUpdate();
            preparedStatement.close();
            
            preparedStatement = connection.prepareStatement("delete from " + MESSAGE);
            preparedStatement.executeUpdate();
            preparedStatement.close();

            preparedStatement = connection.prepareStatement("delete from " + CHAT);
            preparedStatement.executeUpdate();
            preparedStatement.close();
            
            preparedStatement = connection.prepareStatement("delete from " + PARTICIPANT);
            preparedStatement.executeUpdate();
        } finally {
            if (null != preparedStatement) {
                preparedStatement.close();
            }
        }
    }
}
