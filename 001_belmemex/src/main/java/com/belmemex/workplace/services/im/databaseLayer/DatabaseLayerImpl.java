/*
 * Stores instant-messaging data in tables under IM_SCHEMA through the DatabaseUtils makeSelect and
 * makeUpdate helpers: participants, chats, chat membership, messages, and per-participant
 * pending-message rows. Callers share one lazily created instance from getInstance. createDatabase
 * builds the tables, foreign keys and indexes. applyPatch_1_3_0_4 then adds the remaining
 * participant columns and the update_history table, and isTablesExist and isPatchApplied let
 * callers check whether those steps have run. Inserts into participant, chat and message use the
 * last inserted id plus one, and reading a message or chat loads its chat and creator through
 * further selects.
 */
package com.belmemex.workplace.services.im.databaseLayer;

import com.belmemex.database.DatabaseUtils;
import com.belmemex.database.Personal;
import com.belmemex.workplace.services.im.bl.impl.InviteStatus;
import com.belmemex.workplace.services.im.model.ChatVO;
import com.belmemex.workplace.services.im.model.MessageVO;
import com.belmemex.workplace.services.im.model.PendingMessageVO;
import com.belmemex.workplace.services.im.model.UserVO;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Holds no state of its own: every method builds its SQL parameters and passes them to
 * DatabaseUtils. The private constructor makes getInstance the only way to obtain an object.
 */
public class DatabaseLayerImpl {
    private DatabaseLayerImpl() {
    }

    /**
     * Stays null until the first getInstance call, which then creates the object kept for all
     * later calls.
     */
    private static DatabaseLayerImpl databaseLayer;

    /**
     * Reads the names of every table in IM_SCHEMA from the system catalog tables sys.SYSTABLES and
     * sys.SYSSCHEMAS. It returns true only when all five required names appear; extra tables such
     * as update_history don't affect the result. The names are compared exactly, so they must
     * match the case in which the catalog returns them, here upper case.
     */
    public boolean isTablesExist() throws Exception {
        // get all tables
        List<Object[]> result = DatabaseUtils.makeSelect("select tablename from sys.SYSTABLES where schemaid=(select schemaid from sys.SYSSCHEMAS where schemaname='IM_SCHEMA')",
                new Object[]{},
                new char[]{'s'});
        // extract table names
        Set<String> tables = new HashSet<>();
        // Each row holds a single column, the table name, which the 's' type code asks makeSelect
        // to return as a String.
        for (Object[] row : result) {
            tables.add(((String) row[0]));
        }

        // assume all the following tables are required
        Set<String> requiredTables = new HashSet<>();
        requiredTables.add("CHAT");
        requiredTables.add("CHAT_PARTICIPANT");
        requiredTables.add("MESSAGE");
        requiredTables.add("PARTICIPANT");
        requiredTables.add("PENDING_MESSAGE");

        // check if all required tables exist
        return tables.containsAll(requiredTables);
    }

    /**
     * Delegates to DatabaseCreator.dropTables and passes its result straight back.
     */
    public boolean deleteDatabase() throws Exception {
        DatabaseCreator databaseCreator = new DatabaseCreator();
        return databaseCreator.dropTables();
    }

    public List<UserVO> getReceivers(MessageVO message) {
        return null;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DatabaseLayerImpl getInstance() {
        if (databaseLayer == null) {
            databaseLayer = new DatabaseLayerImpl();
        }
        return databaseLayer;
    }

    /**
     * Stores the participant with is_synchronized set to 'Y'.
     */
    public UserVO createUserVO(UserVO userVO) throws Exception {
        return createUserVO(userVO, true);  // default value
    }

    /**
     * The id is the last inserted id plus one, e.g. a last id of 41 gives this participant 42. The
     * id is set on the UserVO before the insert, so it stays set even when the insert fails and
     * null is returned. The parameter order must match the column list, and belmemex_name takes
     * the GUID. is_synchronized is stored as 'Y' or 'N'.
     */
    public UserVO createUserVO(UserVO userVO, boolean isSynchronized) throws Exception {
        int lastInsertedId = DatabaseUtils.selectLastInsertedId("IM_SCHEMA.participant");
        // The prefix increment stores the new id on the object first, and the same value then goes
        // into param[0].
        userVO.setId(++lastInsertedId);
        Object[] param = new Object[11];
        param[0] = userVO.getId();
        param[1] = userVO.getGUID();
        param[2] = userVO.getCudContactId();
        param[3] = userVO.getInviteStatus();
        param[4] = userVO.getInviteType();
        param[5] = userVO.getFullName();
        param[6] = userVO.getInfo();
        param[7] = userVO.getCheckCode();
        param[8] = userVO.getContactVersion();
        param[9] = isSynchronized ? "Y" : "N";
        param[10] = userVO.getBelmemexId();
        // Exactly one affected row counts as success. Only then is the object flagged as in the
        // contact list and just created.
        if (DatabaseUtils.makeUpdate("insert into IM_SCHEMA.participant(id, belmemex_name, cud_contact_id, status, invite_type, name, info, check_code, version, is_synchronized, account_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", param) == 1) {
            userVO.setIsInContactList(true);
            userVO.setJustCreated(true);
            return userVO;
        } else {
            userVO = null;
        }
        return userVO;
    }

    /**
     * Writes is_synchronized as 'Y'.
     */
    public UserVO updateUserVO(UserVO userVO) throws Exception {
        return updateUserVO(userVO, true);  // default value
    }

    /**
     * The parameter order must match the SET list, with the id last for the WHERE clause.
     * belmemex_name is overwritten with the current GUID. Returns null when the object is null or
     * when the row count is not exactly 1.
     */
    public UserVO updateUserVO(UserVO userVO, boolean isSynchronized) throws Exception {
        if (userVO == null) {
            return null;
        }

        Object[] param = new Object[11];
        param[0] = userVO.getCudContactId();
        param[1] = userVO.getInviteStatus();
        param[2] = userVO.getInviteType();
        param[3] = userVO.getFullName();
        param[4] = userVO.getInfo();
        param[5] = userVO.getCheckCode();
        param[6] = userVO.getContactVersion();
        param[7] = isSynchronized ? "Y" : "N";
        param[8] = userVO.getBelmemexId();
        param[9] = userVO.getGUID();
        param[10] = Long.valueOf(userVO.getId());

        if (DatabaseUtils.makeUpdate("update IM_SCHEMA.participant set cud_contact_id=?, status=?, invite_type=?, name=?, info=?, check_code=?, version=?, is_synchronized = ?, account_id = ?, belmemex_name=? where id=?", param) == 1) {
            return userVO;
        } else {
            userVO = null;
        }
        return userVO;
    }

    /**
     * Soft delete: the row is kept with status 'D', so chat, message, chat_participant and
     * pending_message rows that reference its id through foreign keys stay valid. selectAllUserVO
     * and selectSynchronizedUserVO filter 'D' rows out.
     */
    public boolean deleteUserVO(UserVO userVO) throws Exception {
        Object[] param = new Object[2];
        param[0] = "D";
        param[1] = userVO.getId();
        int updateResult = DatabaseUtils.makeUpdate("update IM_SCHEMA.participant set status=? where id=?", param);
        // The in-memory object is marked deleted and out of the contact list even when the update
        // touched no row; only the return value shows the difference.
        userVO.setInviteStatus("D");
        userVO.setIsInContactList(false);
        return updateResult == 1;
    }

    /**
     * The id takes precedence over the GUID. A positive id means a lookup by id only, even if a
     * GUID is set; an id of 0 or less falls back to the GUID. With neither, the result is null.
     * Example: id 7 with a GUID set looks up id 7 and ignores the GUID.
     */
    public UserVO selectUserVO(UserVO userVO) throws Exception {
        if (userVO.getId() > 0) {
            return selectUserVOByID(userVO.getId());
        } else if (userVO.getGUID() != null) {
            return selectUserVOByGUID(userVO.getGUID());
        }
        return null;
    }

    public UserVO selectUserVOByGUID(String userGUID) throws Exception {
        UserVO userVO = null;
        Object[] param = new Object[1];
        param[0] = userGUID;
        // One type code per selected column, in select-list order, ten in all. These ten values
        // are handed to the UserVO(Object[]) constructor as one row.
        char[] types = new char[10];
        types[0] = 'i';
        types[1] = 's';
        types[2] = 'l';
        types[3] = 's';
        types[4] = 's';
        types[5] = 's';
        types[6] = 's';
        types[7] = 's';
        types[8] = 'l';
        types[9] = 's';

        List<Object[]> selectResult = DatabaseUtils.makeSelect("select id, belmemex_name, cud_contact_id, status, invite_type, name, info, check_code, version, account_id from IM_SCHEMA.participant where belmemex_name=?", param, types);
        // belmemex_name has a unique index, so more than one row means the data is inconsistent;
        // that case throws instead of picking a row.
        if (selectResult.size() > 1) {
            throw new IllegalStateException("Returned more than 1 record during selecting a Contact");
        } else if (selectResult.size() == 1) {
            Object[] selectedUserParticipantData = selectResult.get(0);
            // A row that isn't exactly ten values long yields null rather than a UserVO built from
            // the wrong number of columns.
            if (selectedUserParticipantData == null || selectedUserParticipantData.length != 10) {
                return null;
            }
            userVO = new UserVO(selectedUserParticipantData);
        }
        return userVO;
    }

    /**
     * True only when a row exists, its status is not null, and the status differs from the DELETED
     * identifier. Any exception is printed and reported as false, so a database error looks the
     * same as a missing contact.
     */
    public boolean isContactExist(String contactGUID) {
        try {
            UserVO participant = null;
            participant = selectUserVOByGUID(contactGUID);
            if (null == participant) {
                return false;
            }
            // The null check must come first; without it a participant with a NULL status would
            // count as existing, because equals against null is false.
            return participant.getInviteStatus() != null &&
                    !InviteStatus.DELETED.getStringIdentifier().equals(participant.getInviteStatus());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the ACTIVE identifier counts. A NULL status gives false because the constant's string
     * is compared against it, so no null dereference occurs. Exceptions are printed and reported
     * as false.
     */
    public boolean isContactExistAndActive(String contactGUID) {
        try {
            UserVO participant = null;
            participant = selectUserVOByGUID(contactGUID);
            if (null == participant) {
                return false;
            }
            return InviteStatus.ACTIVE.getStringIdentifier().equals(participant.getInviteStatus());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern as isContactExistAndActive, but matching the PENDING identifier only.
     */
    public boolean isContactExistAndPending(String contactGUID) {
        try {
            UserVO participant = null;
            participant = selectUserVOByGUID(contactGUID);
            if (null == participant) {
                return false;
            }
            return InviteStatus.PENDING.getStringIdentifier().equals(participant.getInviteStatus());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * No row gives null. Unlike the GUID lookup, the row is passed to UserVO without a length
     * check. A soft-deleted participant is still returned, because the query doesn't filter on
     * status.
     */
    public UserVO selectUserVOByID(int userID) throws Exception {
        UserVO userVO = null;
        Object[] param = new Object[1];
        param[0] = userID;
        char[] types = new char[10];
        types[0] = 'i';
        types[1] = 's';
        types[2] = 'l';
        types[3] = 's';
        types[4] = 's';
        types[5] = 's';
        types[6] = 's';
        types[7] = 's';
        types[8] = 'l';
        types[9] = 's';
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select id, belmemex_name, cud_contact_id, status, invite_type, name, info, check_code, version, account_id from IM_SCHEMA.participant where id=?", param, types);
        if (selectResult.size() > 1) {
            throw new IllegalStateException("Returned more than 1 record during selecting a Contact");
        } else if (selectResult.size() == 1) {
            Object[] selectedUserParticipantData = selectResult.get(0);
            userVO = new UserVO(selectedUserParticipantData);
        }
        return userVO;
    }

    /**
     * Excludes soft-deleted rows but keeps rows whose status is NULL. In SQL, status<>'D' alone is
     * unknown for NULL and would drop them, hence the extra IS NULL branch. The result is always a
     * list, empty when nothing matches.
     */
    public List<UserVO> selectAllUserVO() throws Exception {
        List<UserVO> userVOs = null;
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select id, belmemex_name, cud_contact_id, status, invite_type, name, info, check_code, version, account_id from IM_SCHEMA.participant where (status<>'D' or status IS NULL)", new Object[0], new char[]{'i', 's', 'l', 's', 's', 's', 's', 's', 'l', 's'});
        userVOs = new LinkedList<>();
        if (selectResult.size() > 0) {
            for (Object[] selectedUserParticipantData : selectResult) {
                userVOs.add(new UserVO(selectedUserParticipantData));
            }
        }
        return userVOs;
    }

    /**
     * Only rows with is_synchronized 'Y' that are not soft-deleted; NULL status is kept for the
     * same reason as in selectAllUserVO. Rows written with isSynchronized false ('N') never appear
     * here.
     */
    public List<UserVO> selectSynchronizedUserVO() throws Exception {
        List<UserVO> userVOs = null;
        Object[] param = new Object[0];
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select id, belmemex_name, cud_contact_id, status, invite_type, name, info, check_code, version, account_id from IM_SCHEMA.participant where is_synchronized = 'Y' and (status <> 'D' or status IS NULL)", param, new char[]{'i', 's', 'l', 's', 's', 's', 's', 's', 'l', 's'});
        userVOs = new LinkedList<>();
        if (selectResult.size() > 0) {
            for (Object[] selectedUserParticipantData : selectResult) {
                userVOs.add(new UserVO(selectedUserParticipantData));
            }
        }
        return userVOs;
    }

    /**
     * The message must carry a chat, a creator, a created time and a receive time, because getId
     * or getTime is called on each. A missing GUID is generated and written onto the object before
     * the insert, so it stays set even when the insert fails. The id is set only after exactly one
     * row is inserted; otherwise the result is null.
     */
    public MessageVO createMessageVO(MessageVO message) throws Exception {
        int lastInsertedId = DatabaseUtils.selectLastInsertedId("IM_SCHEMA.message");
        String GUID = message.getGUID();
        if (GUID == null || GUID.length() == 0) {
            // The generated GUID embeds the id this insert is about to use. Example: account name
            // "acc", last id 41 and a clock of 1000 ms give "acc_M_42_1000".
            GUID = Personal.getAccount().getBelmemexName() + "_M_" + (lastInsertedId + 1) + "_" + System.currentTimeMillis();
            message.setGUID(GUID);
        }

        Object[] param = new Object[7];
        param[0] = ++lastInsertedId;
        param[1] = GUID;
        param[2] = message.getChat().getId();
        param[3] = message.getCreator().getId();
        // Both java.util.Date values are turned into java.sql.Timestamp for the TIMESTAMP columns.
        param[4] = new Timestamp(message.getCreatedTime().getTime());
        param[5] = new Timestamp(message.getReceiveTime().getTime());
        param[6] = message.getText();
        if (DatabaseUtils.makeUpdate("insert into IM_SCHEMA.message(id, global_id, chat_id, msg_creator_id, created_time_gmt, received_time_gmt, text) values(?, ?, ?, ?, ?, ?, ?)", param) == 1) {
            message.setId(lastInsertedId);
            return message;
        }
        return null;
    }

    public MessageVO updateMessageVO(MessageVO sourceMessageVO) throws Exception {
        return null;
    }

    /**
     * Hard delete by id. pending_message rows that still reference the message are covered by
     * FK_pending_message_message, so the database rejects the delete until those rows are removed,
     * for example through deletePendingMessage.
     */
    public boolean deleteMessageVO(MessageVO message) throws Exception {
        Object[] param = new Object[1];
        param[0] = message.getId();
        int updateResult = DatabaseUtils.makeUpdate("delete from IM_SCHEMA.message where id=?", param);
        return updateResult == 1;
    }

    /**
     * Loads one message by id, or returns null when no row matches. Each hit costs two further
     * lookups, the chat through selectChatVO and the creator through selectUserVO, and the chat
     * lookup loads its own creator too.
     */
    public MessageVO selectMessage(MessageVO messageVO) throws Exception {
        MessageVO resultMessageVO = null;
        Object[] param = new Object[1];
        param[0] = messageVO.getId();
        // Each code matches the cast applied to that column below: 'i' is read as int, 's' as
        // String and 't' as Timestamp.
        char[] types = new char[7];
        types[0] = 'i';
        types[1] = 's';
        types[2] = 'i';
        types[3] = 'i';
        types[4] = 't';
        types[5] = 't';
        types[6] = 's';
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select id, global_id, chat_id, msg_creator_id, created_time_gmt, received_time_gmt, text from IM_SCHEMA.message where id=?", param, types);
        if (selectResult.size() == 1) {
            int messageId = (int) selectResult.get(0)[0];
            String messageGlobalId = (String) selectResult.get(0)[1];
            int chatId = (int) selectResult.get(0)[2];
            int creatorId = (int) selectResult.get(0)[3];
            Timestamp timestampCreatedTime = (Timestamp) selectResult.get(0)[4];
            Timestamp timestampReceiveTime = (Timestamp) selectResult.get(0)[5];
            String text = (String) selectResult.get(0)[6];
            // Timestamps go back to java.util.Date for MessageVO. The UserVO and ChatVO built here
            // carry only an id, so selectUserVO and selectChatVO take their id branch.
            resultMessageVO = new MessageVO(messageId, messageGlobalId, selectChatVO(new ChatVO(chatId)), selectUserVO(new UserVO(creatorId)), new Date(timestampCreatedTime.getTime()), new Date(timestampReceiveTime.getTime()), text);
        }
        return resultMessageVO;
    }

    /**
     * Same mapping as selectMessage, matched on global_id. createDatabase puts no unique index on
     * that column, and only a single match is accepted, so duplicate GUIDs yield null just like no
     * match.
     */
    public MessageVO selectMessageByGUID(MessageVO messageVO) throws Exception {
        MessageVO resultMessageVO = null;
        Object[] param = new Object[1];
        param[0] = messageVO.getGUID();
        char[] types = new char[7];
        types[0] = 'i';
        types[1] = 's';
        types[2] = 'i';
        types[3] = 'i';
        types[4] = 't';
        types[5] = 't';
        types[6] = 's';
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select id, global_id, chat_id, msg_creator_id, created_time_gmt, received_time_gmt, text from IM_SCHEMA.message where global_id=?", param, types);
        if (selectResult.size() == 1) {
            int messageId = (int) selectResult.get(0)[0];
            String messageGlobalId = (String) selectResult.get(0)[1];
            int chatId = (int) selectResult.get(0)[2];
            int creatorId = (int) selectResult.get(0)[3];
            Timestamp timestampCreatedTime = (Timestamp) selectResult.get(0)[4];
            Timestamp timestampReceiveTime = (Timestamp) selectResult.get(0)[5];
            String text = (String) selectResult.get(0)[6];
            resultMessageVO = new MessageVO(messageId, messageGlobalId, selectChatVO(new ChatVO(chatId)), selectUserVO(new UserVO(creatorId)), new Date(timestampCreatedTime.getTime()), new Date(timestampReceiveTime.getTime()), text);
        }
        return resultMessageVO;
    }

    /**
     * chat_name stores the chat's GUID and has the unique index UQ_Chat, so the database rejects a
     * GUID that is already stored. The creator must already have a participant row, because of the
     * FK_chat_participant foreign key. The id and creator are set on the object only after a
     * successful insert.
     */
    public ChatVO createChat(ChatVO chatVO, UserVO creator) throws Exception {
        int lastInsertedId = DatabaseUtils.selectLastInsertedId("IM_SCHEMA.chat");
        Object[] param = new Object[4];
        param[0] = ++lastInsertedId;
        param[1] = chatVO.getTopic();
        param[2] = chatVO.getGUID();
        param[3] = creator.getId();
        if (DatabaseUtils.makeUpdate("insert into IM_SCHEMA.chat(id, topic, chat_name, chat_creator) values (?, ?, ?, ?)", param) == 1) {
            chatVO.setId(lastInsertedId);
            chatVO.setChatCreator(creator);
            return chatVO;
        }
        return null;
    }

    /**
     * All three columns are overwritten; to keep one, pass its current value. newGUID is written
     * to chat_name, so the UQ_Chat uniqueness rule applies. The passed object is changed only when
     * exactly one row was updated.
     */
    public ChatVO updateChatVO(ChatVO chatVO, String newTopic, String newGUID, UserVO newCreator) throws Exception {
        Object[] param = new Object[4];
        param[0] = newTopic;
        param[1] = newGUID;
        param[2] = newCreator.getId();
        param[3] = chatVO.getId();
        if (DatabaseUtils.makeUpdate("update IM_SCHEMA.chat set topic=?, chat_name=?, chat_creator=? where id=?", param) == 1) {
            chatVO.setTopic(newTopic);
            chatVO.setGUID(newGUID);
            chatVO.setChatCreator(newCreator);
            return chatVO;
        }
        return null;
    }

    /**
     * Hard delete by id. message and chat_participant rows reference the chat through foreign
     * keys, so the database rejects the delete while any such rows remain.
     */
    public boolean deleteChatVO(ChatVO chatVO) throws Exception {
        Object[] param = new Object[1];
        param[0] = chatVO.getId();
        int updateResult = DatabaseUtils.makeUpdate("delete from IM_SCHEMA.chat where id=?", param);
        return updateResult == 1;
    }

    /**
     * Same precedence as selectUserVO: a positive id first, then the GUID, otherwise null. Both
     * branches fill in and return the object that was passed in, not a new one.
     */
    public ChatVO selectChatVO(ChatVO chatVO) throws Exception {
        if (chatVO.getId() > 0) {
            return selectChatVOById(chatVO);
        } else if (chatVO.getGUID() != null) {
            return selectChatVOByGUID(chatVO);
        }
        return null;
    }

    /**
     * UQ_Chat keeps chat_name unique, so at most one row matches. With no match the passed object
     * is left untouched and null is returned.
     */
    public ChatVO selectChatVOByGUID(ChatVO chatVO) throws Exception {
        ChatVO chat = null;
        Object[] param = new Object[1];
        param[0] = chatVO.getGUID();
        char[] types = new char[3];
        types[0] = 'i';
        types[1] = 's';
        types[2] = 'i';
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select id, topic, chat_creator from IM_SCHEMA.chat where CHAT_NAME=?", param, types);
        if (selectResult.size() == 1) {
            int chatId = (int) selectResult.get(0)[0];
            String chatTopic = (String) selectResult.get(0)[1];
            int creatorId = (int) selectResult.get(0)[2];
            chatVO.setId(chatId);
            chatVO.setTopic(chatTopic);
            UserVO creator = selectUserVO(new UserVO(creatorId));
            chatVO.setChatCreator(creator);
            chat = chatVO;
        }
        return chat;
    }

    /**
     * Returns every chat, with no filter. Each chat costs one more lookup for its creator. That
     * lookup is by id, so a soft-deleted creator is still loaded.
     */
    public List<ChatVO> selectAllChats() throws Exception {
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select id, topic, chat_name, chat_creator from IM_SCHEMA.chat", new Object[]{}, new char[]{'i', 's', 's', 'i'});
        List<ChatVO> chats = new ArrayList<>();
        ChatVO chat;
        for (Object[] chatData : selectResult) {
            int chatId = (int) chatData[0];
            String chatTopic = (String) chatData[1];
            String chatGUID = (String) chatData[2];
            int creatorId = (int) chatData[3];
            chat = new ChatVO(chatId, chatTopic, chatGUID, selectUserVO(new UserVO(creatorId)));
            chats.add(chat);
        }
        return chats;
    }

    /**
     * The id is not selected, since the caller already supplied it, so the type codes start with
     * the two string columns.
     */
    public ChatVO selectChatVOById(ChatVO chatVO) throws Exception {
        ChatVO chat = null;
        Object[] param = new Object[1];
        param[0] = chatVO.getId();
        char[] types = new char[3];
        types[0] = 's';
        types[1] = 's';
        types[2] = 'i';
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select topic, chat_name, chat_creator from IM_SCHEMA.chat where id=?", param, types);
        if (selectResult.size() == 1) {
            String chatTopic = (String) selectResult.get(0)[0];
            String chatGUID = (String) selectResult.get(0)[1];
            int creatorId = (int) selectResult.get(0)[2];
            chatVO.setTopic(chatTopic);
            chatVO.setGUID(chatGUID);
            UserVO creator = selectUserVO(new UserVO(creatorId));
            chatVO.setChatCreator(creator);
            chat = chatVO;
        }
        return chat;
    }

    /**
     * The unique index on (participant_id, chat_id) allows at most one row, so a count of exactly
     * one means the user is a member.
     */
    public boolean isUserIsChatParticipant(ChatVO chatVO, UserVO userVO) throws Exception {
        Object[] param = new Object[2];
        param[0] = userVO.getId();
        param[1] = chatVO.getId();
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select participant_id, chat_id, status, offline_during_chat from IM_SCHEMA.chat_participant where participant_id=? and chat_id=?", param, new char[]{'i'});
        return selectResult.size() == 1;
    }

    /**
     * Works as an upsert. An existing membership gets its status and offline flag updated;
     * otherwise a new row is inserted. Inserting without this check would collide with the unique
     * pair index.
     */
    public boolean addParticipantToChat(ChatVO chatVO, UserVO userVO, int inviteStatus, int isOfflineDuringChat) throws Exception {
        boolean result = false;
        if (isUserIsChatParticipant(chatVO, userVO)) {
            result = updateParticipantFromChat(chatVO, userVO, inviteStatus, isOfflineDuringChat);
        } else {
            Object[] param = new Object[4];
            param[0] = userVO.getId();
            param[1] = chatVO.getId();
            param[2] = inviteStatus;
            param[3] = isOfflineDuringChat;
            int updateResult = DatabaseUtils.makeUpdate("insert into IM_SCHEMA.chat_participant(participant_id, chat_id, status, offline_during_chat) values (?, ?, ?, ?)", param);
            result = updateResult == 1;
        }
        return result;
    }

    /**
     * Removes only the membership row; the participant and chat rows remain. False when the pair
     * had no row.
     */
    public boolean deleteParticipantFromChat(ChatVO chatVO, UserVO userVO) throws Exception {
        Object[] param = new Object[2];
        param[0] = userVO.getId();
        param[1] = chatVO.getId();
        int updateResult = DatabaseUtils.makeUpdate("delete from IM_SCHEMA.chat_participant where participant_id=? and chat_id=?", param);
        return updateResult == 1;
    }

    /**
     * Changes status and offline_during_chat for one membership pair. Returns false when that pair
     * has no row.
     */
    public boolean updateParticipantFromChat(ChatVO chatVO, UserVO userVO, int newStatus, int newIsOfflineDuringChat) throws Exception {
        Object[] param = new Object[4];
        param[0] = newStatus;
        param[1] = newIsOfflineDuringChat;
        param[2] = userVO.getId();
        param[3] = chatVO.getId();
        int updateResult = DatabaseUtils.makeUpdate("update IM_SCHEMA.chat_participant set status=?, offline_during_chat=? where participant_id=? and chat_id=?", param);
        return updateResult == 1;
    }

    /**
     * Each membership row is resolved to a full UserVO through selectUserVO by id, so soft-deleted
     * participants are still included. The list is empty when the chat has no members.
     */
    public List<UserVO> selectChatParticipantsForChat(ChatVO chatVO) throws Exception {
        Object[] param = new Object[1];
        param[0] = chatVO.getId();
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select participant_id from IM_SCHEMA.chat_participant where chat_id=?", param, new char[]{'i'});
        List<UserVO> userParticipants = new ArrayList<>();
        for (Object[] ch_p : selectResult) {
            int participantID = (int) ch_p[0];
            UserVO participant = new UserVO(participantID);
            participant = selectUserVO(participant);
            userParticipants.add(participant);
        }
        return userParticipants;
    }

    /**
     * Inserts one pending_message row for each chat member, including the creator if they are a
     * member. The message must already have its id, as set by createMessageVO. Insert results are
     * ignored. The unique index on (participant_id, message_id) makes a second call for the same
     * message collide with the existing rows.
     */
    public void createPendingMessages(MessageVO message, int status) throws Exception {
        List<UserVO> userVOs = selectChatParticipantsForChat(message.getChat());
        for (UserVO participant : userVOs) {
            Object[] param = new Object[3];
            param[0] = participant.getId();
            param[1] = message.getId();
            param[2] = status;
            DatabaseUtils.makeUpdate("insert into IM_SCHEMA.pending_message(participant_id, message_id, status) values (?, ?, ?)", param);
        }
    }

    /**
     * Returns rows of every status for the message. The same MessageVO object is shared by all
     * entries, and each participant is loaded with its own selectUserVO call.
     */
    public List<PendingMessageVO> selectPendingMessagesForMessageVO(MessageVO message) throws Exception {
        Object[] param = new Object[1];
        param[0] = message.getId();
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select id, participant_id, status from IM_SCHEMA.pending_message where message_id=?", param, new char[]{'i', 'i', 'i'});
        List<PendingMessageVO> pendingMessageVOs = new ArrayList<>();
        for (Object[] pm : selectResult) {
            int pendMessId = (int) pm[0];
            UserVO participant = new UserVO((int) pm[1]);
            participant = selectUserVO(participant);
            int status = (int) pm[2];
            pendingMessageVOs.add(new PendingMessageVO(pendMessId, participant, message, status));
        }
        return pendingMessageVOs;
    }

    /**
     * Only rows in STATUS_PENDING are read. Each one loads its full message through selectMessage,
     * which also loads the chat and the creator, so every pending row costs several queries.
     */
    public List<PendingMessageVO> selectPendingMessagesForUserVO(UserVO user) throws Exception {
        int status = PendingMessageVO.STATUS_PENDING;
        Object[] param = new Object[2];
        param[0] = user.getId();
        param[1] = status;
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select id, message_id from IM_SCHEMA.pending_message where participant_id=? and status=?", param, new char[]{'i', 'i'});
        List<PendingMessageVO> pendingMessageVOs = new ArrayList<>();
        for (Object[] pm : selectResult) {
            int pendMessId = (int) pm[0];
            MessageVO message = new MessageVO((int) pm[1]);
            message = selectMessage(message);
            pendingMessageVOs.add(new PendingMessageVO(pendMessId, user, message, status));
        }
        return pendingMessageVOs;
    }

    /**
     * The unique pair index allows at most one matching row, so true means that single row was
     * removed.
     */
    public boolean deletePendingMessage(UserVO user, MessageVO message) throws Exception {
        Object[] param = new Object[2];
        param[0] = user.getId();
        param[1] = message.getId();
        int updateResult = DatabaseUtils.makeUpdate("delete from IM_SCHEMA.pending_message where participant_id=? and message_id=?", param);
        return updateResult == 1;
    }

    /**
     * Returns a chat's messages received strictly after since, given in milliseconds since the
     * epoch, ordered by id. Ids grow by one per insert, so this is insertion order. Rows with a
     * NULL received_time_gmt fail the > comparison and are left out. Example: since = 0 returns
     * every message with a receive time after the epoch.
     */
    public List<MessageVO> selectHistory(ChatVO chat, long since) throws Exception {
        Object[] param = new Object[2];
        param[0] = chat.getId();
        param[1] = new Timestamp(since);
        char[] types = new char[7];
        types[0] = 'i';
        types[1] = 's';
        types[2] = 'i';
        types[3] = 'i';
        types[4] = 't';
        types[5] = 't';
        types[6] = 's';
        List<Object[]> selectResult = DatabaseUtils.makeSelect("select id, global_id, chat_id, msg_creator_id, created_time_gmt, received_time_gmt, text from IM_SCHEMA.message where chat_id=? and received_time_gmt > ? ORDER BY id", param, types);
        List<MessageVO> messageVOs = new ArrayList<>();
        for (Object[] m : selectResult) {
            int messageId = (int) m[0];
            String messageGUID = (String) m[1];
            int chatId = (int) m[2];
            int msgCreatorId = (int) m[3];
            Timestamp timestampCreatedTime = (Timestamp) m[4];
            Timestamp timestampReceivedTime = (Timestamp) m[5];
            String text = (String) m[6];
            // The chat is loaded again for every message, even though all rows belong to the same
            // chat.
            MessageVO msg = new MessageVO(messageId, messageGUID, selectChatVO(new ChatVO(chatId)), selectUserVO(new UserVO(msgCreatorId)), new Date(timestampCreatedTime.getTime()), new Date(timestampReceivedTime.getTime()), text);
            messageVOs.add(msg);
        }
        return messageVOs;
    }

    /**
     * Runs every update, even after one fails. The result is true only if each update touched
     * exactly one row, so an empty list returns true. The single parameter array is reused, and
     * all three slots are overwritten on each pass.
     */
    public boolean updatePendingMessage(List<MessageVO> messages, UserVO user, int status) throws Exception {
        int updateResult;
        Object[] param = new Object[3];
        boolean result = true;
        for (MessageVO message : messages) {
            param[0] = status;
            param[1] = user.getId();
            param[2] = message.getId();
            updateResult = DatabaseUtils.makeUpdate("update IM_SCHEMA.pending_message set status=? where participant_id=? and message_id=?", param);
            result = result && updateResult == 1;
        }
        return result;
    }

    /**
     * Builds the schema in dependency order: all tables first, then the foreign keys that
     * reference them, then the indexes. Every makeUpdate result is ignored, so this returns true
     * even if a statement changed nothing. The participant table gets only id and belmemex_name
     * here. The remaining columns used by createUserVO and the selects are added by
     * applyPatch_1_3_0_4, so a fresh schema needs that patch before participants can be written.
     */
    public boolean createDatabase() throws Exception {

        // create participant table
        DatabaseUtils.makeUpdate("CREATE TABLE IM_SCHEMA.participant " +
                "(" +
                "id INTEGER NOT NULL, " +
                "belmemex_name VARCHAR(512) NOT NULL, " +
                "PRIMARY KEY(ID)" +
                ")", new Object[]{});
        // create chat table
        DatabaseUtils.makeUpdate("CREATE TABLE IM_SCHEMA.chat " +
                "(" +
                "id INTEGER NOT NULL, " +
                "topic VARCHAR(256), " +
                "chat_name VARCHAR(128) NOT NULL, " +
                "chat_creator INTEGER NOT NULL, " +
                "message_count INTEGER NOT NULL DEFAULT 0, " +
                "avg_message_size INTEGER NOT NULL DEFAULT 0, " +
                "PRIMARY KEY(ID)" +
                ")", new Object[]{});
        // create message table
        DatabaseUtils.makeUpdate("CREATE TABLE IM_SCHEMA.message " +
                "(" +
                "id INTEGER NOT NULL, " +
                "global_id VARCHAR(512) NOT NULL, " +
                "chat_id INTEGER NOT NULL, " +
                "msg_creator_id INTEGER NOT NULL, " +
                "created_time_gmt TIMESTAMP NOT NULL, " +

                "received_time_gmt TIMESTAMP , " +
                "text VARCHAR(5000) NOT NULL, " +
                "PRIMARY KEY(ID)" +
                ")", new Object[]{});
        // create chat_participant table
        DatabaseUtils.makeUpdate("CREATE TABLE IM_SCHEMA.chat_participant " +
                "(" +
                "id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                "participant_id INTEGER NOT NULL, " +
                "chat_id INTEGER NOT NULL, " +
                "status INTEGER NOT NULL, " +
                "offline_during_chat INTEGER NOT NULL DEFAULT 1, " +
                "PRIMARY KEY(ID)" +
                ")", new Object[]{});
        // create pending_message table
        DatabaseUtils.makeUpdate("CREATE TABLE IM_SCHEMA.pending_message " +
                "(" +
                "id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                "participant_id INTEGER NOT NULL, " +
                "message_id INTEGER NOT NULL, " +
                "status INTEGER NOT NULL, " +
                "PRIMARY KEY(ID)" +
                ")", new Object[]{});
        // create FK for chat_participant
        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.chat_participant " +
                "ADD CONSTRAINT FK_chat_participant_participant " +
                "Foreign Key (participant_id) " +
                "REFERENCES IM_SCHEMA.participant (id)", new Object[]{});
        // The foreign keys can be added only after all five tables exist, because each one
        // references another table's id.
        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.chat_participant " +
                "ADD CONSTRAINT FK_chat_participant_chat " +
                "Foreign Key (chat_id) " +
                "REFERENCES IM_SCHEMA.chat (id)", new Object[]{});
        // create FK for chat
        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.chat " +
                "ADD CONSTRAINT FK_chat_participant " +
                "foreign Key (chat_creator) " +
                "REFERENCES IM_SCHEMA.participant (id)", new Object[]{});
        // create FK for message
        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.message " +
                "ADD CONSTRAINT FK_message_participant " +
                "foreign Key (msg_creator_id) " +
                "REFERENCES IM_SCHEMA.participant (id)", new Object[]{});
        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.message " +
                "ADD CONSTRAINT FK_message_chat " +
                "Foreign Key (chat_id) " +
                "REFERENCES IM_SCHEMA.chat(id)", new Object[]{});
        // create FK for pending_message
        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.pending_message " +
                "ADD CONSTRAINT FK_pending_message_participant " +
                "Foreign Key (participant_id) " +
                "REFERENCES IM_SCHEMA.participant(id)", new Object[]{});
        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.pending_message " +
                "ADD CONSTRAINT FK_pending_message_message " +
                "Foreign Key (message_id) " +
                "REFERENCES IM_SCHEMA.message(id)", new Object[]{});

        // create indexes for participant/chat/pending_message/message
        DatabaseUtils.makeUpdate("CREATE UNIQUE INDEX UQ_Participant ON IM_SCHEMA.participant(belmemex_name)", new Object[]{});
        // selectChatVOByGUID and createChat rely on chat_name being unique.
        DatabaseUtils.makeUpdate("CREATE UNIQUE INDEX UQ_Chat ON IM_SCHEMA.chat(chat_name)", new Object[]{});
        // Unique membership pair; isUserIsChatParticipant's exactly-one check and
        // addParticipantToChat's upsert depend on it.
        DatabaseUtils.makeUpdate("CREATE UNIQUE INDEX UQ_Participant_Id_Chat_Id ON IM_SCHEMA.chat_participant(participant_id, chat_id)", new Object[]{});
        DatabaseUtils.makeUpdate("CREATE INDEX Chat_Id_inx ON IM_SCHEMA.chat_participant(chat_id)", new Object[]{});
        DatabaseUtils.makeUpdate("CREATE INDEX Chat_creator_inx ON IM_SCHEMA.chat(chat_creator)", new Object[]{});

        // Unique (participant, message) pair; a repeated createPendingMessages call for the same
        // message collides here.
        DatabaseUtils.makeUpdate("CREATE UNIQUE INDEX UQ_Participant_Id_Message_Id ON IM_SCHEMA.pending_message(participant_id, message_id)", new Object[]{});
        DatabaseUtils.makeUpdate("CREATE INDEX Message_Id_inx ON IM_SCHEMA.pending_message(message_id)", new Object[]{});
        DatabaseUtils.makeUpdate("CREATE INDEX msg_creator_id_inx ON IM_SCHEMA.message(msg_creator_id)", new Object[]{});

        // Returned unconditionally, whatever the statements above did.
        return true;

    }
    // PATCHES ---------------------------------------------------------------------
    public synchronized boolean isPatchApplied(String patchVersion) throws Exception{

        // Starts as an empty list, so an SQLException from the select, for example while
        // update_history doesn't exist yet, is swallowed and the method returns false.
        List<Object[]> selectResult = new LinkedList<>();
        try {
            selectResult = DatabaseUtils.makeSelect("SELECT 1 FROM IM_SCHEMA.update_history WHERE version = ?", new Object[]{patchVersion}, new char[]{'s'});
        } catch (SQLException e) {}


        if (selectResult.size() > 0) {
            return true;
        }

        return false;

    }

    /**
     * Looks up the same version string that applyPatch_1_3_0_4 inserts as its last step.
     */
    public boolean isPatch_1_3_0_4_Applied() throws Exception {

        return isPatchApplied("1.3.0.4");

    }

    /**
     * Runs its statements in order and ignores their results. The new participant columns get the
     * defaults status 'A', invite_type 'C' and is_synchronized 'N', so rows that existed before
     * the patch read back those values and don't appear in selectSynchronizedUserVO.
     */
    public void applyPatch_1_3_0_4() throws Exception{

        // create update_history table
        DatabaseUtils.makeUpdate("CREATE TABLE IM_SCHEMA.update_history " +
                "(" +
                "id INTEGER NOT NULL, " +
                "version VARCHAR(100) NOT NULL, " +
                "applied TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                "PRIMARY KEY(ID)" +
                ")", new Object[]{});

        DatabaseUtils.makeUpdate("CREATE UNIQUE INDEX UQ_Update_History_Version ON IM_SCHEMA.update_history(version)", new Object[]{});

        // alter participant table
        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.participant " +
                "ADD cud_contact_id INTEGER", new Object[]{});

        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.participant " +
                "ADD status VARCHAR(1) DEFAULT 'A'", new Object[]{});

        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.participant " +
                "ADD invite_type VARCHAR(1) DEFAULT 'C'", new Object[]{});

        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.participant " +
                "ADD name VARCHAR(255)", new Object[]{});

        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.participant " +
                "ADD info VARCHAR(255)", new Object[]{});

        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.participant " +
                "ADD check_code VARCHAR(32)", new Object[]{});

        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.participant " +
                "ADD version BIGINT", new Object[]{});

        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.participant " +
                "ADD is_synchronized VARCHAR(1) DEFAULT 'N'", new Object[]{});

        DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.participant " +
                "ADD account_id VARCHAR(64)", new Object[]{});

        // mark patch has been applied
        DatabaseUtils.makeUpdate("INSERT INTO IM_SCHEMA.update_history (id, version) VALUES (1, '1.3.0.4')", new Object[]{});

    }

}
