/*
 * Builds, removes and alters the IM_SCHEMA tables that hold participants, chats, messages, chat
 * memberships and pending deliveries. Each public method wraps its DDL in one
 * TransactionManager.makeTransaction call, passing an anonymous ITransaction whose doTransaction
 * runs the statements through DatabaseUtils.makeUpdate with empty parameter arrays. createDatabase
 * must have run before alterDatabase, which extends the message table, and dropTables removes the
 * five tables in an order that respects their foreign keys. Lombok's @SneakyThrows lets checked
 * exceptions from the transaction escape without a throws clause, so a failed statement surfaces
 * as an exception and not as a false return.
 */
package com.belmemex.workplace.services.im.databaseLayer;

import com.belmemex.database.DatabaseUtils;
import com.belmemex.database.ITransaction;
import com.belmemex.database.TransactionManager;

import lombok.SneakyThrows;

/**
 * <p>
 * Creates database tables, drops tables and alters database schema.
 *
 */
public class DatabaseCreator {

	
	/**
	 * <p>
	 * Creates tables in database.
	 * </p>
	 * 
	 * @return success flag
	 */
	@SneakyThrows
	public boolean createDatabase(){
		// The transaction result is only printed below; the boolean this method returns never
		// depends on it.
		Object result = TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				// Participant and chat ids are plain NOT NULL integers with no identity clause, so
				// every insert into these tables must supply the id itself.
				DatabaseUtils.makeUpdate("CREATE TABLE IM_SCHEMA.participant (id INTEGER NOT NULL, belmemex_name VARCHAR(512) NOT NULL, PRIMARY KEY(ID))", new Object[]{});
				// Message count and average size start at 0 through column defaults, so a chat
				// insert may omit both.
				DatabaseUtils.makeUpdate("CREATE TABLE IM_SCHEMA.chat (id INTEGER NOT NULL, topic VARCHAR(256), chat_name VARCHAR(128) NOT NULL, chat_creator INTEGER NOT NULL, message_count INTEGER NOT NULL DEFAULT 0, avg_message_size INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(ID))", new Object[]{});
				DatabaseUtils.makeUpdate("CREATE TABLE IM_SCHEMA.message (id INTEGER NOT NULL, chat_id INTEGER NOT NULL, msg_creator_id INTEGER NOT NULL, created_time_gmt TIMESTAMP NOT NULL, received_time_gmt TIMESTAMP , text VARCHAR(5120) NOT NULL, PRIMARY KEY(ID))", new Object[]{});
				// chat_participant and pending_message ids are GENERATED ALWAYS identities, so
				// inserts must leave id out and let the database assign it; offline_during_chat
				// defaults to 1.
				DatabaseUtils.makeUpdate("CREATE TABLE IM_SCHEMA.chat_participant (id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY, participant_id INTEGER NOT NULL, chat_id INTEGER NOT NULL, status INTEGER NOT NULL, offline_during_chat INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(ID))", new Object[]{});
				DatabaseUtils.makeUpdate("CREATE TABLE IM_SCHEMA.pending_message (id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY, participant_id INTEGER NOT NULL, message_id INTEGER NOT NULL, status INTEGER NOT NULL, PRIMARY KEY(ID))", new Object[]{});
				
				// Foreign keys are added only after all five tables exist, so the CREATE TABLE
				// statements above need no particular order among themselves.
				DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.chat_participant ADD CONSTRAINT FK_chat_participant_participant Foreign Key (participant_id) REFERENCES IM_SCHEMA.participant (id)", new Object[]{});
				DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.chat_participant ADD CONSTRAINT FK_chat_participant_chat Foreign Key (chat_id) REFERENCES IM_SCHEMA.chat (id)", new Object[]{});
				
				// A chat's creator must already be a participant row before the chat can be
				// inserted.
				DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.chat ADD CONSTRAINT FK_chat_participant foreign Key (chat_creator) REFERENCES IM_SCHEMA.participant (id)", new Object[]{});
				
				DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.message ADD CONSTRAINT FK_message_participant foreign Key (msg_creator_id) REFERENCES IM_SCHEMA.participant (id)", new Object[]{});
				DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.message ADD CONSTRAINT FK_message_chat Foreign Key (chat_id) REFERENCES IM_SCHEMA.chat(id)", new Object[]{});
				
				DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.pending_message ADD CONSTRAINT FK_pending_message_participant Foreign Key (participant_id) REFERENCES IM_SCHEMA.participant(id)", new Object[]{});
				DatabaseUtils.makeUpdate("ALTER TABLE IM_SCHEMA.pending_message ADD CONSTRAINT FK_pending_message_message Foreign Key (message_id) REFERENCES IM_SCHEMA.message(id)", new Object[]{});
				
				
				// These unique indexes allow one participant per belmemex_name, one chat per
				// chat_name, and one row per participant/chat and participant/message pair.
				DatabaseUtils.makeUpdate("CREATE UNIQUE INDEX UQ_Participant ON IM_SCHEMA.participant(belmemex_name)", new Object[]{});
				DatabaseUtils.makeUpdate("CREATE UNIQUE INDEX UQ_Chat ON IM_SCHEMA.chat(chat_name)", new Object[]{});
				DatabaseUtils.makeUpdate("CREATE UNIQUE INDEX UQ_Participant_Id_Chat_Id ON IM_SCHEMA.chat_participant(participant_id, chat_id)", new Object[]{});
				// Separate index on chat_id alone, since the composite unique index above starts
				// with participant_id.
				DatabaseUtils.makeUpdate("CREATE INDEX Chat_Id_inx ON IM_SCHEMA.chat_participant(chat_id)", new Object[]{});
				DatabaseUtils.makeUpdate("CREATE INDEX Chat_creator_inx ON IM_SCHEMA.chat(chat_creator)", new Object[]{});
				DatabaseUtils.makeUpdate("CREATE UNIQUE INDEX UQ_Participant_Id_Message_Id ON IM_SCHEMA.pending_message(participant_id, message_id)", new Object[]{});
				DatabaseUtils.makeUpdate("CREATE INDEX Message_Id_inx ON IM_SCHEMA.pending_message(message_id)", new Object[]{});
				DatabaseUtils.makeUpdate("CREATE INDEX msg_creator_id_inx ON IM_SCHEMA.message(msg_creator_id)", new Object[]{});
				// The Boolean becomes the value makeTransaction hands back to the caller.
				return new Boolean(true);
			}
		});

		// True is returned whenever makeTransaction returns without throwing.
		System.out.println("result == " + result);
		return true;
		
	}
	
	
	
	/**
	 * <p>
	 * Deletes tables from database.
	 * </p>
	 * 
	 * @return success flag.
	 */
	@SneakyThrows
	public boolean dropTables(){
		Object result = TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				// Each table is dropped only after every table holding a foreign key to it:
				// pending_message and message first, then chat_participant, chat, and participant
				// last.
				DatabaseUtils.makeUpdate("drop table IM_SCHEMA.pending_message", new Object[]{});
				DatabaseUtils.makeUpdate("drop table IM_SCHEMA.message", new Object[]{});
				DatabaseUtils.makeUpdate("drop table IM_SCHEMA.chat_participant", new Object[]{});
				DatabaseUtils.makeUpdate("drop table IM_SCHEMA.chat", new Object[]{});
				DatabaseUtils.makeUpdate("drop table IM_SCHEMA.participant", new Object[]{});
				return new Boolean(true);
			}
		});

		System.out.println("result of the deleting== " + result);
		return true;
		
	}
	
	
	/**
	 * Adds a nullable global_id column to message; the tables must already exist, and a second run
	 * fails because the column is already present.
	 */
	@SneakyThrows
	public void alterDatabase(){
		TransactionManager.makeTransaction(new ITransaction() {
			
			public Object doTransaction() throws Exception {
				DatabaseUtils.makeUpdate("ALTER TABLE im_schema.message ADD COLUMN global_id VARCHAR(512)", new Object[]{});
				return new Boolean(true);
			}
		});
		
	}
	
	
	/**
	 * Runs only the schema change, not creation or dropping, against whatever database
	 * TransactionManager is set up to use.
	 */
	public static void main(String[] args){
		DatabaseCreator databaseCreator = new DatabaseCreator();
		databaseCreator.alterDatabase();
	}
}
