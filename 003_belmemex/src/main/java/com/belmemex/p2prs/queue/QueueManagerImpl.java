/*
 * Keeps the replication queue for one replication service in two database tables: a queue table
 * with one row per replica, keyed by the replica's hash, and an addressee table that links each
 * replica to peers with a notification status and a piece bitmask. Insert methods record outbound
 * replicas with their addressees and inbound replicas with their holders, and query methods count,
 * sum and list them. handle() drains an in-memory priority queue of events: for each available
 * peer it sends the list of pending replicas, marks those links NOTIFYING and throttles with an
 * anti-flood sleep. processResponse then marks the links NOTIFIED, or resets them to NNOTIFIED and
 * requeues the peer. Replies travel over a control channel as Java-serialized HandleReplicaInfo
 * objects whose classes are filtered on read, and most database work runs as TransactionHandler
 * callbacks that take their inputs from a parameter map.
 */
package com.belmemex.p2prs.queue;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.transaction.TransactionDbExecutor;
import com.belmemex.core.transaction.TransactionHandler;
import com.belmemex.core.transaction.TransactionService;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.ReplicationServiceFactory;
import com.belmemex.p2prs.bo.BOReplicationService;
import com.belmemex.p2prs.channel.SubcriberHandleReplicas;
import com.belmemex.p2prs.client.IReplicationClient;
import com.belmemex.p2prs.config.ConfigHandler;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.fetch.ReplicaCache;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.replica.BitMask;
import com.belmemex.p2prs.replica.ReplicaHolder;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.replica.db.ReplicaDbUpgrade;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.PriorityQueue;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Replica's queue.
 */
final class QueueManagerImpl implements IDestructive, IQueueManager {
	/** Time of the last replica state reset. */
	private static long lastResetReplicaState = 0L;
	/** Parent service. */
	private IReplicationService service = null;
	/** Is peer notified? */
	private volatile boolean isNotified = false;
	/** Queue tuner. */
	private QueueTuner queueTuner = null;
	/** Queue maintainer. */
	private QueueMaintainer queueMaintainer = null;
	/** Peer's events queue. */
	private PriorityQueue eventsQueue = new PriorityQueue();
	/** Queue's listener. */
	private IReplicationClient replicationClient = null;
	/** Notification state CONSTS. */
	private static final short NNOTIFIED = 0;
	/**
	 * Values of the addressee STATUS column: a link starts at NNOTIFIED (0), becomes NOTIFYING (1)
	 * when its replica is published to the peer, and becomes NOTIFIED (2) when the peer answers. A
	 * failed publish, a null response or resetReplicasState puts it back to 0.
	 */
	private static final short NOTIFYING = 1;
	private static final short NOTIFIED  = 2;
	/** Queue's table fields. */
	private static final int HASH = 1;
	/**
	 * Together with HASH above, these numbers follow the order of the sixteen placeholders in
	 * SQL_INSERT_RUID, from RP_CODE (1) through RP_VERSION (16).
	 */
	private static final int RUID = 2;
	private static final int TMST = 3;
	private static final int CRC4 = 4;
	private static final int MKCODE = 5;
	private static final int TYPE = 6;
	private static final int SIZE = 7;
	private static final int ZIPE = 8;
	private static final int PRIO = 9;
	private static final int DLST = 10;
	private static final int QUE  = 11;
	private static final int STATE = 12;
	private static final int MULTI = 13;
	private static final int PIECENBR  = 14;
	private static final int PIECESIZE = 15;
	private static final int RPVERSION = 16;
	/** CONSTs. */
	private static final String SQL_DELETE_ADDR_FOR_RP    = new StringBuilder("DELETE FROM ").append(ADDRESSEE_TABLE_NAME).append(" WHERE (").append(RP_CODE).append(" = ?) AND (").append("PEER_CODE").append(" = ?)").toString();
	/**
	 * Removes outbound rows (RP_OUTIN '1') that no addressee row refers to any more, that is,
	 * replicas for which every link has been deleted.
	 */
	private static final String MZ_SQL_DELETE_REPLICAS_DOWNLOADED_BY_EVERYONE = new StringBuilder("DELETE FROM ").append(QUEUE_TABLE_NAME).append(" WHERE (").append(RP_OUTIN).append("='1') AND ").append(RP_CODE).append(" NOT IN (SELECT ").append(RP_CODE).append(" FROM ").append(ADDRESSEE_TABLE_NAME).append(")").toString();
	/**
	 * Any returned row means the replica hash has a link to that peer code.
	 */
	private static final String MZ_SQL_IS_REPLICA_ASSIGNED = new StringBuilder("SELECT ").append(RP_CODE).append(" FROM ").append(ADDRESSEE_TABLE_NAME).append(" WHERE ").append(RP_CODE).append(" = ? AND ").append("PEER_CODE").append(" = ?").toString();
	/**
	 * Drops every link of one peer, whatever its status.
	 */
	private static final String SQL_DELETE_ADDRESSEE = new StringBuilder("DELETE FROM ").append(ADDRESSEE_TABLE_NAME).append(" WHERE (").append("PEER_CODE").append(" = ?)").toString();
	/**
	 * Selects queue rows by maker code. Because of the RP_CODE foreign key in the addressee table,
	 * rows that are still linked cannot be removed this way.
	 */
	private static final String SQL_DELETE_QUEUE = new StringBuilder("DELETE FROM ").append(QUEUE_TABLE_NAME).append(" WHERE (").append(RP_MAKER).append(" = ?)").toString();
	private static final String SQL_EXISTS_RUID  = new StringBuilder("SELECT * FROM ").append(QUEUE_TABLE_NAME).append(" WHERE ").append(RP_CODE).append(" = ?").toString();
	/**
	 * The EXISTS subquery does not correlate with the outer query, so the statement returns either
	 * every queue row or none. It returns rows only while at least one inbound (RP_OUTIN '0')
	 * replica is not yet downloaded (RP_DLST '0').
	 */
	private static final String SQL_EXISTS_NOT_DOWNLOADED = new StringBuilder("SELECT ").append(RP_SEQ).append(" FROM ").append(QUEUE_TABLE_NAME).append(" WHERE EXISTS (SELECT ").append(RP_SEQ).append(" FROM ").append(QUEUE_TABLE_NAME).append(" WHERE (").append(RP_OUTIN).append(" = '0') AND (").append(RP_DLST).append(" = '0'))").toString();
	/**
	 * Returns a row for each addressee link in any status, so existsReplicas(true) is true
	 * whenever the table is not empty.
	 */
	private static final String SQL_EXISTS_NOT_UPLOADED   = new StringBuilder("SELECT ").append(STATUS).append(" FROM ").append(ADDRESSEE_TABLE_NAME).toString();
	/**
	 * This and the next two statements stop after "PEER_CODE = ". prepareUpdateStateStatement
	 * appends the peer code and the RP_CODE IN list.
	 */
	private static final String SQL_UPDATE_ADDR_NNOTIFIED = new StringBuilder("UPDATE ").append(ADDRESSEE_TABLE_NAME).append(" SET ").append(STATUS).append(" = ").append(NNOTIFIED).append(" WHERE (").append("PEER_CODE").append(" = ").toString();
	private static final String SQL_UPDATE_ADDR_NOTIFIED  = new StringBuilder("UPDATE ").append(ADDRESSEE_TABLE_NAME).append(" SET ").append(STATUS).append(" = ").append(NOTIFIED).append(" WHERE (").append("PEER_CODE").append(" = ").toString();
	private static final String SQL_UPDATE_ADDR_NOTIFYING  = new StringBuilder("UPDATE ").append(ADDRESSEE_TABLE_NAME).append(" SET ").append(STATUS).append(" = ").append(NOTIFYING).append(" WHERE (").append("PEER_CODE").append(" = ").toString();
	/**
	 * Returns every link left in NOTIFYING to NNOTIFIED for all peers. handle uses it through
	 * resetReplicasState(null) after a quiet period.
	 */
	private static final String SQL_UPDATE_ADDR_NOTIFYING2 = new StringBuilder("UPDATE ").append(ADDRESSEE_TABLE_NAME).append(" SET ").append(STATUS).append(" = ").append(NNOTIFIED).append(" WHERE ").append(STATUS).append(" = ").append(NOTIFYING).toString();
	/**
	 * Selects queue rows with priority 64 or higher, the same bound that getReplicasSize writes as
	 * "> 63". The list starts with 0 so that it is valid even when no hash is appended.
	 * processResponse adds the hashes and the closing brackets.
	 */
	private static final String SQL_SELECT_RT_REPLICAS = new StringBuilder("SELECT * FROM ").append(QUEUE_TABLE_NAME).append(" WHERE (").append(RP_PRIO).append(" >= ").append(64).append(") AND (").append(RP_CODE).append(" IN (0").toString();
	/**
	 * Used by notify: replicas linked to one peer that the peer has not yet been told about,
	 * highest priority first, then by RUID, so that a size-limited message carries the most urgent
	 * ones.
	 */
	private static final String SQL_SELECT_RUID  = new StringBuilder("SELECT ").append(RP_RUID).append(",").append(RP_CRC).append(",").append(RP_TYPE).append(",").append(RP_SIZE).append(",").append(RP_ZIPE).append(",").append(RP_PRIO).append(",").append(RP_MULTI).append(", ").append("RP_PIECENBR").append(", ").append("RP_PIECESIZE").append(" FROM ").append(QUEUE_TABLE_NAME).append(" INNER JOIN ").append(ADDRESSEE_TABLE_NAME).append(" ON ").append(QUEUE_TABLE_NAME).append(".").append(RP_CODE).append(" = ").append(ADDRESSEE_TABLE_NAME).append(".").append(RP_CODE).append(" WHERE (").append("PEER_CODE").append(" = ?) AND (").append(STATUS).append(" = ").append(NNOTIFIED).append(") ORDER BY RP_PRIO DESC, RP_RUID").toString();
	/**
	 * Lists every holder of one replica with its piece bitmask and peer id, through the join to
	 * the peer address table.
	 */
	private static final String SQL_SELECT_RUID_PEERS = new StringBuilder("SELECT A.BITMASK, P.PEER_CODE, P.PEER_ID FROM ").append(ADDRESSEE_TABLE_NAME).append(" A").append(" INNER JOIN ").append("RPEERADDRESS").append(" P ON A.").append("PEER_CODE").append(" = P.").append("PEER_CODE").append(" WHERE A.").append(RP_CODE).append(" = ?").toString();
	/**
	 * Joins the addressee table twice. Alias O restricts the rows to replicas not yet notified to
	 * the given peer, and the unaliased join adds one row per other link of the same replica.
	 */
	private static final String SQL_SELECT_METADATA_FMA = new StringBuilder("SELECT ").append(RP_RUID).append(",").append(RP_CRC).append(",").append(RP_TYPE).append(",").append(RP_SIZE).append(",").append(RP_ZIPE).append(",").append(RP_PRIO).append(",").append(RP_MULTI).append(" FROM ").append(QUEUE_TABLE_NAME).append(" INNER JOIN ").append(ADDRESSEE_TABLE_NAME).append(" O ON O.").append(RP_CODE).append(" = ").append(QUEUE_TABLE_NAME).append(".").append(RP_CODE).append(" INNER JOIN ").append(ADDRESSEE_TABLE_NAME).append(" ON ").append(QUEUE_TABLE_NAME).append(".").append(RP_CODE).append(" = ").append(ADDRESSEE_TABLE_NAME).append(".").append(RP_CODE).append(" INNER JOIN ").append("RPEERADDRESS").append(" ON ").append("RPEERADDRESS").append(".").append("PEER_CODE").append(" = ").append(ADDRESSEE_TABLE_NAME).append(".").append("PEER_CODE").append(" WHERE O.").append("PEER_CODE").append(" = ? AND O.").append(STATUS).append(" = ").append(NNOTIFIED).append(" ORDER BY RP_PRIO DESC, RP_RUID").toString();
	/**
	 * Links a replica hash to every alive peer except the code given as the second parameter.
	 * insertOutboundReplica passes the maker code there.
	 */
	private static final String SQL_INSERT_ADDR = new StringBuilder("INSERT INTO ").append(ADDRESSEE_TABLE_NAME).append("(").append(RP_CODE).append(",").append("PEER_CODE").append(") ").append("SELECT ?,").append("PEER_CODE").append(" FROM ").append("RPEERADDRESS").append(" WHERE (").append("PEER_CODE").append(" <> ?) AND (").append("ALIVE").append(" = '1')").toString();
	/**
	 * Used for the holders of inbound FMA replicas. Those links are stored as NOTIFIED at once, so
	 * notify never announces them back.
	 */
	private static final String SQL_INSERT_ADDR_NOTIFIED = new StringBuilder("INSERT INTO ").append(ADDRESSEE_TABLE_NAME).append("(").append(RP_CODE).append(",").append("PEER_CODE").append(", ").append(STATUS).append(", ").append("BITMASK").append(") ").append(" VALUES(?, ?, ").append(NOTIFIED).append(", ?)").toString();

	/**
	 * Same effect as SQL_INSERT_ADDR_NOTIFIED, but the bitmask placeholder comes before the fixed
	 * status.
	 */
	private static final String SQL_INSERT_ADDRESSEE = new StringBuilder("INSERT INTO ").append(ADDRESSEE_TABLE_NAME).append("(").append(RP_CODE).append(",").append("PEER_CODE").append(", ").append("BITMASK").append(", ").append(STATUS).append(") ").append(" VALUES(?, ?, ?,").append(NOTIFIED).append(")").toString();
	/**
	 * Adds links only for alive peers whose code equals the one bound value.
	 */
	private static final String SQL_INSERT_ADDR_ONLY = new StringBuilder("INSERT INTO ").append(ADDRESSEE_TABLE_NAME).append("(").append(RP_CODE).append(",").append("PEER_CODE").append(") ").append("SELECT ?,").append("PEER_CODE").append(" FROM ").append("RPEERADDRESS").append(" WHERE (").append("ALIVE").append(" = '1') AND (").append("PEER_CODE").append(" IN (?))").toString();
	/**
	 * All four values are bound by the caller. insertOutboundReplica uses it for both the
	 * empty-mask NNOTIFIED rows and the full-mask NOTIFIED row.
	 */
	private static final String SQL_INSERT_ADDR_ONLY_NO_SELECT = new StringBuilder("INSERT INTO ").append(ADDRESSEE_TABLE_NAME).append("(").append(RP_CODE).append(",").append("PEER_CODE").append(",").append("BITMASK").append(",").append(STATUS).append(") ").append("VALUES(?, ?, ?, ?)").toString();
	/**
	 * The sixteen placeholders follow the order of the column constants above. Every insert method
	 * binds all of them.
	 */
	private static final String SQL_INSERT_RUID = new StringBuilder("INSERT INTO ").append(QUEUE_TABLE_NAME).append("(").append(RP_CODE).append(",").append(RP_RUID).append(",").append(RP_TMST).append(",").append(RP_CRC).append(",").append(RP_MAKER).append(",").append(RP_TYPE).append(",").append(RP_SIZE).append(",").append(RP_ZIPE).append(",").append(RP_PRIO).append(",").append(RP_DLST).append(",").append(RP_OUTIN).append(",").append(RP_STATE).append(",").append(RP_MULTI).append(",").append("RP_PIECENBR").append(", ").append("RP_PIECESIZE").append(",").append("RP_VERSION").append(") ").append("VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();
	/**
	 * Deletes only the links of priority 64 and above that the given peer has already confirmed.
	 */
	private static final String SQL_DELETE_NOTIFIED_RT_RUIDS = new StringBuilder("DELETE FROM ").append(ADDRESSEE_TABLE_NAME).append(" WHERE ").append(RP_CODE).append(" IN (SELECT ").append(RP_CODE).append(" FROM ").append(QUEUE_TABLE_NAME).append(" WHERE (").append(RP_PRIO).append(" >=").append(64).append(")) AND (").append(STATUS).append(" = ").append(NOTIFIED).append(") AND (").append("PEER_CODE").append(" = ?)").toString();

	/**
	 * Updates the mask of one replica for one peer. The next statement updates the mask of the
	 * same replica for every other peer.
	 */
	private static final String SQL_UPDATE_BITMASK  = new StringBuilder("UPDATE ").append(ADDRESSEE_TABLE_NAME).append(" SET ").append("BITMASK").append("= ?").append(" WHERE ").append(RP_CODE).append("=?").append("  AND ").append("PEER_CODE").append("=?").toString();
	private static final String SQL_UPDATE_BITMASK_FOR_OTHERS_PEERS  = new StringBuilder("UPDATE ").append(ADDRESSEE_TABLE_NAME).append(" SET ").append("BITMASK").append("= ?").append(" WHERE ").append(RP_CODE).append("=?").append("  AND ").append("PEER_CODE").append("<>?").toString();


	/**
	 * Marks a replica as downloaded, with RP_DLST '1'.
	 */
	private static final String SQL_SET_REPLICA_DOWNLOADED = new StringBuilder("UPDATE ").append(QUEUE_TABLE_NAME).append(" SET ").append(RP_DLST).append("= '1'").append(" WHERE ").append(RP_CODE).append("= ?").toString();

	/**
	 * RP_CODE, the replica hash, is the primary key, so a second insert of the same hash fails.
	 * RUID plus maker and RP_VERSION must also be unique, and the maker must exist in the peer
	 * address table.
	 */
	private static final String SQL_CREATE_RQUEUE = new StringBuilder("CREATE TABLE ").append(QUEUE_TABLE_NAME).append(" (").append(RP_SEQ).append(" INT,").append(RP_CODE).append(" BIGINT ,").append(RP_RUID).append(" BIGINT NOT NULL DEFAULT 0,").append(RP_TMST).append(" BIGINT NOT NULL DEFAULT 0,").append(RP_CRC).append(" BIGINT NOT NULL DEFAULT 0,").append(RP_MAKER).append(" BIGINT NOT NULL DEFAULT 0,").append(RP_TYPE).append(" VARCHAR(255) NOT NULL DEFAULT 'E',").append(RP_SIZE).append(" INT NOT NULL DEFAULT 0,").append(RP_ZIPE).append(" CHAR(1) NOT NULL DEFAULT '0',").append(RP_PRIO).append(" INT NOT NULL DEFAULT 0,").append(RP_DLST).append(" CHAR(1) NOT NULL DEFAULT '1',").append(RP_OUTIN).append(" CHAR(1) NOT NULL DEFAULT '1',").append(RP_STATE).append(" CHAR(1) NOT NULL DEFAULT '1',").append(RP_MULTI).append(" CHAR(1) NOT NULL DEFAULT '1',").append("RP_PIECENBR").append(" INT NOT NULL, ").append("RP_PIECESIZE").append(" INT NOT NULL, ").append("RP_VERSION").append(" BIGINT NOT NULL, ").append(" CONSTRAINT ").append(RP_CODE).append("_PK PRIMARY KEY(").append(RP_CODE).append("),CONSTRAINT ").append(RP_MAKER).append("_").append("PEER_CODE").append("_FK  FOREIGN KEY(").append(RP_MAKER).append(") REFERENCES ").append("RPEERADDRESS").append("(").append("PEER_CODE").append("),CONSTRAINT IDX_GUID UNIQUE(").append(RP_RUID).append(",").append(RP_MAKER).append("), CONSTRAINT AK_VERSION UNIQUE(").append("RP_VERSION").append("))").toString();
	/**
	 * The unique pair (RP_CODE, PEER_CODE) allows at most one link per replica and peer. Both
	 * columns are foreign keys, so a link cannot outlive its queue row or its peer.
	 */
	private static final String SQL_CREATE_RADDRESSEE = new StringBuilder("CREATE TABLE ").append(ADDRESSEE_TABLE_NAME).append(" (").append(RP_CODE).append(" BIGINT NOT NULL DEFAULT 0,").append("PEER_CODE").append(" BIGINT NOT NULL DEFAULT 0,").append(STATUS).append(" SMALLINT NOT NULL DEFAULT ").append(NNOTIFIED).append(", ").append("BITMASK").append(" VARCHAR(2048), CONSTRAINT ").append(RP_CODE).append("_FK FOREIGN KEY (").append(RP_CODE).append(") REFERENCES ").append(QUEUE_TABLE_NAME).append("(").append(RP_CODE).append("), CONSTRAINT ").append("PEER_CODE").append("_FK FOREIGN KEY(").append("PEER_CODE").append(") REFERENCES ").append("RPEERADDRESS").append("(").append("PEER_CODE").append("),CONSTRAINT IDX_UADDR UNIQUE(").append(RP_CODE).append(",").append("PEER_CODE").append("))").toString();
	/** The indexes of the current schema (patch 1.3.0.2), made with the tables of a new database. */
	private static final String SQL_CREATE_RQUEUE_STATE_INDEX = "create index rp_status_dlst_rqueue on rqueue(RP_STATE,RP_DLST)";
	/**
	 * Both indexes are created together with the tables, in the constructor's single transaction,
	 * only when a new database is set up.
	 */
	private static final String SQL_CREATE_RADDRESSEE_STATUS_INDEX = "create index raddressee_status_idx on RADDRESSEE (STATUS)";
	/**
	 * Reads one replica by hash, including its piece layout, download flag and version.
	 */
	private static final String SQL_GET_REPLICA = new StringBuilder("SELECT ").append(RP_RUID).append(",").append(RP_CRC).append(",").append(RP_TYPE).append(",").append(RP_SIZE).append(",").append(RP_ZIPE).append(",").append(RP_PRIO).append(",").append(RP_MULTI).append(", ").append("RP_PIECENBR").append(", ").append("RP_PIECESIZE").append(", ").append(RP_DLST).append(", ").append("RP_VERSION").append(" FROM ").append(QUEUE_TABLE_NAME).append(" WHERE ").append(RP_CODE).append("=?").toString();
	/**
	 * Only replicas whose piece count is still 0. SQL_UPDATE_PIECEXXX below sets piece count and
	 * size for one hash.
	 */
	private static final String SQL_GET_ALL_REPLICAS = new StringBuilder("SELECT ").append(RP_MAKER).append(",").append(RP_CODE).append(",").append(RP_RUID).append(",").append(RP_CRC).append(",").append(RP_TYPE).append(",").append(RP_SIZE).append(",").append(RP_ZIPE).append(",").append(RP_PRIO).append(",").append(RP_MULTI).append(", ").append("RP_PIECENBR").append(", ").append("RP_PIECESIZE").append(", ").append(RP_DLST).append(" FROM ").append(QUEUE_TABLE_NAME).append(" WHERE RP_PIECENBR = 0").toString();
	private static final String SQL_UPDATE_PIECEXXX = new StringBuilder("UPDATE ").append(QUEUE_TABLE_NAME).append(" SET ").append("RP_PIECENBR").append("=?,").append("RP_PIECESIZE").append("=? WHERE ").append(RP_CODE).append("=?").toString();

	private static final Log log = LogService.getLog(QueueManagerImpl.class);
	/**
	 * Built with new String, so this lock is a distinct object and not the shared interned
	 * literal.
	 */
	private static final String controlChannelClientSync = new String("controlChannelClientSync");

	/**
	 * Created lazily by getControlChannelClient under controlChannelClientSync. The constructor
	 * calls that method, so it is set once construction ends.
	 */
	private QueryResponse queryResponse = null;

	private List controlChannelClients = new ArrayList();
	
	/**
	 * Sums the sizes of priority-64 replicas over links still in NNOTIFIED or NOTIFYING. A replica
	 * linked to three such peers counts three times.
	 */
	private static final String SQL_OUT_REPLICA_SIZE = new StringBuilder("SELECT sum(R.").append(RP_SIZE).append(")").append(" FROM ").append(QUEUE_TABLE_NAME).append(" R, ").append(ADDRESSEE_TABLE_NAME).append(" A").append(" WHERE R.").append(RP_CODE).append(" = ").append(" A.").append(RP_CODE).append(" AND A.").append(STATUS).append(" IN (").append(NOTIFYING).append(",").append(NNOTIFIED).append(")").append(" AND R.").append(RP_PRIO).append("=").append(64).toString();
	/**
	 * Returns one row per pair of a replica and one of its holders, for replicas that the peer in
	 * the parameter has not yet been told about. Each row carries that holder's PEER_ID.
	 */
	private static final String SQL_SELECT_RUID2 = " SELECT R.RP_CODE, R.RP_RUID, R.RP_CRC4,R.RP_TYPE,R.RP_SIZE,  R.RP_ZIPE,R.RP_PRIO,R.RP_MULTI, R.RP_PIECENBR,  R.RP_PIECESIZE, P.PEER_ID  FROM RQUEUE R, RADDRESSEE A,  RADDRESSEE A2, RPEERADDRESS P  WHERE R.RP_CODE = A2.RP_CODE  AND  (A.PEER_CODE = ?)  AND (A.STATUS = 0)  AND A2.RP_CODE = A.RP_CODE  AND P.PEER_CODE = A2.PEER_CODE  ORDER BY R.RP_PRIO DESC, R.RP_RUID, R.RP_CODE"; 

	
	/**
	 * CTOR.
	 * @param service
	 * @throws SQLException 
	 */
	QueueManagerImpl(IReplicationService service) throws SQLException {
		super();
		// The service's id is logged before the null check below.
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("CTOR within: ").append(service.getServiceId()).toString());
		}
		RSErrMessage.throwNullPointerException(service);
		this.service = service;
		this.replicationClient = this.service.getReplicationClient();
		// On a new database the two tables and their indexes are created in one transaction. The
		// build version goes into the install history only if that transaction succeeds, and
		// doUpgrade then runs in every case.
		ReplicaDbUpgrade upgrade = new ReplicaDbUpgrade(this.service, this);
		if (upgrade.isNeedDBCreation()){
			if (upgrade.executeSqlInOneTransaction(new String[]{SQL_CREATE_RQUEUE, SQL_CREATE_RADDRESSEE, SQL_CREATE_RQUEUE_STATE_INDEX, SQL_CREATE_RADDRESSEE_STATUS_INDEX})){
				upgrade.addCurrentBuildVersionToInstallHistory();
			}
		}
		upgrade.doUpgrade();
		// The tuner is shared with the maintainer, so changes made through getTuner are seen by
		// the maintenance work.
		queueTuner = new QueueTuner();
		queueMaintainer = new QueueMaintainer(service, queueTuner);
		// Registers this instance as the handler of the control channel at once. If the channel
		// cannot be created, the constructor fails with a RuntimeException.
		getControlChannelClient();
	}
	/**
	 * Marks instance for destruction.
	 */
	public void destruct() {
		if (log.isDebugEnabled()) {
			log.debug("{ DTOR");
		}
		// Only the maintainer is shut down here. The control channel and the event queue are left
		// as they are.
		queueMaintainer.destruct();
		if (log.isDebugEnabled()) {
			log.debug("} DTOR");
		}
	}
	/**
	 * Inserts outbound replica.
	 * @param peers
	 * @param ri
	 */
	public synchronized void insertOutboundReplica(final Collection peers, final ReplicaInfo ri) throws Exception {
		// Any exception from the transaction is kept in exec and thrown after the lock is
		// released. The event is dispatched only when the insert has succeeded.
		RSErrMessage.throwNullPointerException(ri);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("{ OUT-RUID|N PEERS: ").append(ri.dump()).append("|").append(peers != null ? new StringBuilder().append(peers.size()).toString() : "NULL").toString());
		}
		Logger.warning(this, new StringBuilder("new replication ").append(ri).toString());
		Exception exec = null;
        try {
        	TransactionService transactionService = SystemRegistry.getTransactionService();
        	Map params = new HashMap();
        	params.put("ri", ri);
        	params.put("peers", peers);
            
        	
        	if (log.isDebugEnabled()) log.debug("Issue 1310 test. Derby deadlock. QueueManagerImpl. Before synchro");
        	// The transaction runs while this thread holds both this instance's monitor and the
        	// shared IQueueManager lock, so code that also synchronizes on that lock cannot run
        	// its own transaction between these inserts.
        	synchronized(IQueueManager.synchoToAvoidDeadLock){
        		if (log.isDebugEnabled()) log.debug("Issue 1310 test. Derby deadlock. QueueManagerImpl. Entered synchro");
	            transactionService.execute(params, new TransactionHandler(){
	    			public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
	    				// replicaInfo is the caller's ri object, so changes made to it here, such
	    				// as clearing multi, are visible after the method returns.
	    				ReplicaInfo replicaInfo = (ReplicaInfo)params.get("ri");
	    				Collection collection = (Collection)params.get("peers");
	    				PreparedStatement ps = dbExecutor.prepareStatement(SQL_INSERT_RUID);
	    				ps.setLong(1, replicaInfo.hash());
	    				ps.setLong(2, replicaInfo.getRuid());
	    				// Outbound rows get the current time as timestamp, RP_OUTIN '1' and
	    				// RP_STATE '0'. Inbound inserts use '0' and '1'.
	    				ps.setLong(3, ReplicaInfo.getCurrentTime().getTimeInMillis());
	    				ps.setLong(4, replicaInfo.getCrc());
	    				ps.setLong(5, replicaInfo.getMakerCode());
	    				ps.setString(6, replicaInfo.getType());
	    				ps.setLong(7, replicaInfo.getSize());
	    				if(replicaInfo.getZipe()){
	    					ps.setString(8, "1");
	    				}else{
	    					ps.setString(8, "0");
	    				}
	    				ps.setInt(9, replicaInfo.getPrio());
	    				if (replicaInfo.getDlst()) {
	    					ps.setString(10, "1");
	    				}else{ 
	    					ps.setString(10, "0");
	    				}
	    				ps.setString(11, "1");
	    				ps.setString(12, "0");
	    				// Because the flag is cleared on the caller's object, the event dispatched
	    				// at the end also reports multi as false.
	    				if(collection != null && !collection.isEmpty() && replicaInfo.getMulti()){
	    					//если реплика уже на пирах, мы не имеем право быть replication point-ом
	    					replicaInfo.setMulti(false);
	    				}
	    				if(replicaInfo.getMulti()){
	    					ps.setString(13, "1");
	    				}
	    				else{
	    					ps.setString(13, "0");
	    				}
	    				ps.setInt(14,replicaInfo.getPieceNbr());
	    				ps.setInt(15,replicaInfo.getPieceSize());
	    				// Each row takes the current maximum version from BOReplicationService.
	    				// The AK_VERSION unique constraint makes the insert fail if that version
	    				// is already in use.
	    				ps.setLong(16, BOReplicationService.getInstance().getMaxReplicaVersion());
	    		
	    				int updCount = 0;
	    				int peersCount=0;
	    				// If the queue row is not inserted, no links are made, the progress update
	    				// is skipped and 0 is returned.
	    				if (( updCount = dbExecutor.executeUpdate(ps)) > 0) {
	    					if (log.isDebugEnabled()) {
	    						log.debug(new StringBuilder("} OUT-RUID|PEER: ").append(replicaInfo.dump()).toString());
	    						log.debug("{ LINK WITH ADDRESSEES");
	    					}
	    					//если известны получатели реплики
	    					if(collection != null && !collection.isEmpty()){
	    						PreparedStatement ps2 = dbExecutor.prepareStatement(SQL_INSERT_ADDR_ONLY_NO_SELECT);
	
	    						// One mask is reused: all pieceNbr bits are set to capture the
	    						// full string, then cleared to capture the empty one. With
	    						// pieceNbr 4, strAllBits has four bits set and strNoBits none.
	    						BitMask Bitmask = new BitMask(replicaInfo.getPieceNbr());
	    						Bitmask.getBitSet().set(0, replicaInfo.getPieceNbr(),true);
	    						String strAllBits = Bitmask.toString();
	    						Bitmask.getBitSet().set(0, replicaInfo.getPieceNbr(),false);
	    						String strNoBits = Bitmask.toString();
	    						
	    						// Each named peer gets a link in NNOTIFIED with no pieces, so
	    						// notify will announce the replica to it, and peersCount counts it
	    						// for the progress figure.
	    						for(Iterator i = collection.iterator(); i.hasNext();){
	    							PeerInfo pi = (PeerInfo)i.next();
	    							if(log.isDebugEnabled()) {
	    								log.debug("replica=" + replicaInfo.getRuid() + 
	    										" add holder=" + pi.getId() + 
				    					"/" + pi.getCode());
	    							}
	    							ps2.setLong(1, replicaInfo.hash());
	    							ps2.setLong(2, pi.getCode());
	    							ps2.setString(3, strNoBits);
	    							ps2.setInt(4,NNOTIFIED);
	    							ps2.executeUpdate();
	    							peersCount ++;
	    						}
	    						//И себя не забываем
	    						if(log.isDebugEnabled()) {
	    							log.debug("replica=" + replicaInfo.getRuid() + 
	    									" add my holder=" + service.getPeerManager().getMyInfo().getId() + 
		    					"/" + service.getPeerManager().getMyInfo().getCode());
	    						}
	    						// The local peer is stored as a holder of every piece, already
	    						// NOTIFIED, so it is never announced to itself. The count returned
	    						// comes from this last insert alone.
	    						ps2.setLong(1, replicaInfo.hash());
	    						ps2.setLong(2, service.getPeerManager().getMyInfo().getLCode());
	    						ps2.setString(3, strAllBits);
	    						ps2.setInt(4,NOTIFIED);
	    						updCount = ps2.executeUpdate();
	
	    						ps2.close();
	                            ps2 = null;
	    					}else if(replicaInfo.getMulti()){
	                    		//Linked with all alive peers except the maker
	    						PreparedStatement ps1 = dbExecutor.prepareStatement(SQL_INSERT_ADDR);
	                    		// Links the replica to every alive peer except its maker. These
	                    		// rows get the column defaults, NNOTIFIED status and no bitmask.
	                    		ps1.setLong(1, replicaInfo.hash());
	                    		ps1.setLong(2, replicaInfo.getMakerCode());
	                    		updCount = ps1.executeUpdate();
	                    		ps1.close();
	                            ps1 = null;
	    						//the maker holds every piece and is listed as holder, as for known addressees
	    						BitMask allBits = new BitMask(replicaInfo.getPieceNbr());
	    						allBits.getBitSet().set(0, replicaInfo.getPieceNbr(), true);
	    						PreparedStatement ps2 = dbExecutor.prepareStatement(SQL_INSERT_ADDR_ONLY_NO_SELECT);
	    						ps2.setLong(1, replicaInfo.hash());
	    						ps2.setLong(2, service.getPeerManager().getMyInfo().getLCode());
	    						ps2.setString(3, allBits.toString());
	    						ps2.setInt(4, NOTIFIED);
	    						ps2.executeUpdate();
	    						ps2.close();
	                    		if (log.isDebugEnabled()) {
	                    			log.debug("RP's LINKED WITH ALL ADDRESSEES");
	                    		}
	    					}else{
	    						//no addressees
	    						return new Long(updCount);
	    					}
	    				}
						//progress of sending replicas for RT
	    				long size = 0;
	    				// Upload progress counts one copy per named peer: a 1000-byte real-time
	    				// replica for 3 peers adds 3000. Only the named-peer branch raises
	    				// peersCount.
	    				if (peersCount > 0) {
	    					size = replicaInfo.getSize()*peersCount;
	    				}
	    				if (size > 0 && replicaInfo.isRtPrio()) {
	    					service.getFetchUploadMgr().getProgressUpdater().updateProgressInfo(replicaInfo.getType(), size, 0, true);
	    				}
	    				return new Long(updCount);
	    			}
	            }, service.getSourceName());
            }
    	}catch(Exception e){
    		log.debug(e.toString());
    		exec = e;
    	}
    	if (log.isDebugEnabled()) log.debug("Issue 1310 test. Derby deadlock. QueueManagerImpl. Left synchro");
		if(exec != null){
			throw exec;
		}
		service.getEventDispatcher().dispatchEvent(ri, true);
	}
	/**
	 * Inserts inboud replica for FMA.
	 * @param ri
	 * @return 1 - already exists, 0 - not inserted due to error, 2 - ins ok
	 */
	public synchronized int insertInboundReplicaFMA(ReplicaInfo ri) {
		// The result is 1 when the hash is already queued, 2 when the transaction completed and 0
		// when it threw. selectReplica also returns null when its own query fails, and then the
		// insert is still attempted.
		int result = 0;
		RSErrMessage.throwNullPointerException(ri);
		
		ReplicaInfo replicaInfo = selectReplica(ri.hash());
		if(replicaInfo != null){
			result = 1;  //уже существует
			Logger.warning(this, new StringBuilder(String.valueOf(RSErrMessage.getMessage(RSErrMessage.RUID_EXISTS_INQ))).append(": ").append(ri).toString());
		}else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("{ IN-RUID: ").append(ri.dump()).toString());
			}
			
			Exception excc = null;
	        try {
	        	TransactionService transactionService = SystemRegistry.getTransactionService();
	        	Map params = new HashMap();
	        	params.put("ri", ri);
	        	
	            transactionService.execute(params, new TransactionHandler(){
	    			public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
	    				ReplicaInfo replicaInfo = (ReplicaInfo)params.get("ri");
	    				PreparedStatement ps = dbExecutor.prepareStatement(SQL_INSERT_RUID);
	    				ps.setLong(1, replicaInfo.hash());
	    				ps.setLong(2, replicaInfo.getRuid());
	    				// The same current time is stored in the row and on the caller's object.
	    				long lCurrentTime = ReplicaInfo.getCurrentTime().getTimeInMillis();
	    				ps.setLong(3, ReplicaInfo.getCurrentTime().getTimeInMillis());
	    				replicaInfo.setTimeStamp(lCurrentTime);
	    				ps.setLong(4, replicaInfo.getCrc());
	    				ps.setLong(5, replicaInfo.getMakerCode());
	    				ps.setString(6, replicaInfo.getType());
	    				ps.setLong(7, replicaInfo.getSize());
	    				if(replicaInfo.getZipe()) ps.setString(8, "1"); else ps.setString(8, "0");
	    				ps.setInt(9, replicaInfo.getPrio());
	    				if (replicaInfo.getDlst()) ps.setString(10, "1"); else ps.setString(10, "0");
	    				// Inbound marking: RP_OUTIN '0', RP_STATE '1', the reverse of
	    				// insertOutboundReplica.
	    				ps.setString(11, "0");
	    				ps.setString(12, "1");
	    				if(replicaInfo.getMulti()) ps.setString(13, "1"); else ps.setString(13, "0");
	    				ps.setInt(14,replicaInfo.getPieceNbr());
	    				ps.setInt(15,replicaInfo.getPieceSize());
	    				ps.setLong(16, BOReplicationService.getInstance().getMaxReplicaVersion());
	    				
	    				int updCount = dbExecutor.executeUpdate(ps);
	    				if (updCount > 0) {
	        				// Every holder that the peer manager knows gets a link, always in
	        				// NOTIFIED status, so the local queue never announces these replicas
	        				// back to their holders.
	        				PreparedStatement ps2 = dbExecutor.prepareStatement(getSQL_INSERT_ADDR_NOTIFIED());

	        				BitMask Bitmask = new BitMask(replicaInfo.getPieceNbr());
	        				Bitmask.getBitSet().set(0, replicaInfo.getPieceNbr(),true);
	        				String strAllBits = Bitmask.toString();

	        				ArrayList unknownAddressees = new ArrayList();
	        				
	        				// The holder's in-memory bitmask is set to the same value as its
	        				// stored mask, so the object matches the table.
	        				for(Iterator i = replicaInfo.getReplicaHolderList().values().iterator(); i.hasNext(); ){
	        					ReplicaHolder rh = (ReplicaHolder)i.next();
	        					
	    						ps2.setLong(1, replicaInfo.hash());
	    						ps2.setLong(2, rh.getPeerInfo().getCode());
	        					
	        					// The statement parameters are already bound, but nothing is
	        					// executed for an unknown holder. It is only collected here.
	        					if(service.getPeerManager().getPeerById(rh.getPeerInfo().getId()) == null) {
	        						unknownAddressees.add(rh.getPeerInfo());
	        						log.debug("Skip unknown replica holder. Peer is unknown: " + rh.getPeerInfo().getId());
	        						continue;
	        					}
	        						
	        					// The maker holds every piece. The local peer also holds every
	        					// piece when the replica is already marked downloaded. Every other
	        					// holder starts with none.
	        					if( (rh.getPeerInfo().equals(replicaInfo.getPeerInfo())) 
	    								|| (replicaInfo.getDlst() 
	    										&& (rh.getPeerInfo().equals(service.getPeerManager().getMyInfo()))
	    								   )
	    						    )
	        					{
	        						ps2.setString(3, strAllBits);
	        						rh.getBitMask().setBitSet(Bitmask.getBitSet());
	        					}
	        					else{
	        						BitMask noBits = new BitMask(replicaInfo.getPieceNbr());
	        						noBits.getBitSet().set(0, replicaInfo.getPieceNbr(),false);
	        						ps2.setString(3, noBits.toString());
	        						rh.getBitMask().setBitSet(noBits.getBitSet());
	        					}
		    					updCount = dbExecutor.executeUpdate(ps2);
	        				}
	        				// Unknown holders are removed from the replica's holder list only
	        				// after the loop over its values has ended.
	        				for(Iterator i = unknownAddressees.iterator(); i.hasNext();) {
	        					PeerInfo pi = (PeerInfo)i.next();
	        					log.debug("Skip unknown replica holder. Remove Holder, Peerid=" + pi.getId());
	        					replicaInfo.getReplicaHolderList().remove(pi);
	        				}
	        				ps2.close();
		                    ps2 = null;
	    				}
	    				return new Integer(updCount);
	    			}
	            }, service.getSourceName());
	            // Only replicas that are not yet downloaded go into ReplicaCache, and only after
	            // the transaction has returned without an exception.
	            if (!ri.getDlst())
	            	//добавлет метаинформацию о  аннонсированной на узел реплики. нужно для FMA
	            	ReplicaCache.add(ri);
	        }catch(Exception e){
	        	excc = e;
	        	log.error(new StringBuilder(String.valueOf(e.getMessage())).append(": ").append(ri).toString());
	        }
	        if (excc == null) {
	    		result = 2;
	        }
		}
		// Download progress grows by the replica size only for a new insert that still needs
		// downloading.
		if (result == 2 && !ri.getDlst()) {
			service.getFetchDownloadMgr().getProgressUpdater().updateProgressInfo(ri.getType(), ri.getSize(), 0, true);
		}
		return result;
	}
	/**
	 * Inserts inboud replica.
	 * @param ri
	 * @return 1 - already exists, 0 - not inserted due to error, 2 - ins ok
	 */
	public synchronized int insertInboundReplica(ReplicaInfo ri) {
		// Same 0/1/2 result as insertInboundReplicaFMA, but only the queue row is written. No
		// holder links are created and ReplicaCache is not touched.
		int result = 0;
		RSErrMessage.throwNullPointerException(ri);
		ReplicaInfo replicaInfo = selectReplica(ri.hash());
		if(replicaInfo != null){
			result = 1;  //уже существует
			Logger.warning(this, new StringBuilder(String.valueOf(RSErrMessage.getMessage(RSErrMessage.RUID_EXISTS_INQ))).append(": ").append(ri).toString());
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("{ IN-RUID: ").append(ri.dump()).toString());
			}
			Exception excc = null;
			try {
				TransactionService transactionService = SystemRegistry.getTransactionService();
				Map params = new HashMap();
				params.put("ri", ri);
				transactionService.execute(params, new TransactionHandler(){
					public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
						ReplicaInfo replicaInfo = (ReplicaInfo)params.get("ri");
						PreparedStatement ps = dbExecutor.prepareStatement(SQL_INSERT_RUID);
						ps.setLong(1, replicaInfo.hash());
						ps.setLong(2, replicaInfo.getRuid());
						// The timestamp is set on the caller's object first and then read back for
						// the row, so both hold the same value.
						replicaInfo.setTimeStamp(ReplicaInfo.getCurrentTime().getTimeInMillis());
						ps.setLong(3, replicaInfo.getTimeStamp());
						ps.setLong(4, replicaInfo.getCrc());
						ps.setLong(5, replicaInfo.getMakerCode());
						ps.setString(6, replicaInfo.getType());
						ps.setLong(7, replicaInfo.getSize());
						if(replicaInfo.getZipe()) ps.setString(8, "1"); else ps.setString(8, "0");
						ps.setInt(9, replicaInfo.getPrio());
						if (replicaInfo.getDlst()) ps.setString(10, "1"); else ps.setString(10, "0");
						ps.setString(11, "0");
						ps.setString(12, "1");
						if(replicaInfo.getMulti()) ps.setString(13, "1"); else ps.setString(13, "0");
						ps.setInt(14,replicaInfo.getPieceNbr());
						ps.setInt(15,replicaInfo.getPieceSize());
						ps.setLong(16, BOReplicationService.getInstance().getMaxReplicaVersion());
						int updCount = dbExecutor.executeUpdate(ps);
						return new Integer(updCount);
					}
				}, service.getSourceName());
			} catch(Exception e){
				Logger.warning(this, new StringBuilder(String.valueOf(e.getMessage())).append(": ").append(ri).toString());
				excc = e;
			}
			if (excc == null) {
				result = 2;
			}
		}
		// Unlike the FMA variant, progress is counted for every new non-real-time replica,
		// whatever its download flag.
		if (result == 2 && !ri.isRtPrio()) {
			service.getFetchDownloadMgr().getProgressUpdater().updateProgressInfo(ri.getType(), ri.getSize(), 0, true);
		}
		
		return result;
	}
	/**
	 * Removes addressee.
	 * @param addressee
	 * @return
	 */
	public int deleteAddressee(PeerInfo addressee) throws Exception {
		// Returns the number of links deleted. A database error is logged and then rethrown to the
		// caller.
		RSErrMessage.throwNullPointerException(addressee);
		int result = 0;
		Exception excc = null;
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			params.put("pi", addressee);
			result = ((Integer)transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					PeerInfo addressee = (PeerInfo)params.get("pi");
					PreparedStatement ps = dbExecutor.prepareStatement(SQL_DELETE_ADDRESSEE);
					ps.setLong(1, addressee.getCode());
					return new Integer(dbExecutor.executeUpdate(ps));
				}
			}, service.getSourceName())).intValue();
		}catch(Exception e){
			excc = e;
			log.error("deleteAdressee()", excc);
		}
		if(excc != null)
			throw excc;
		return result;
	}
	/**
	 * Delete inbound replica.
	 * @param sender
	 * @return
	 */
	public int deleteInboundInfo(PeerInfo sender) throws Exception {
		// Returns the number of queue rows deleted. The exception is logged and rethrown.
		RSErrMessage.throwNullPointerException(sender);
		int result = 0;
		Exception excc = null;
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			params.put("pi", sender);
			result = ((Integer)transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					PeerInfo sender = (PeerInfo)params.get("pi");
					PreparedStatement ps = dbExecutor.prepareStatement(SQL_DELETE_QUEUE);
					ps.setLong(1, sender.getCode());
					return new Integer(dbExecutor.executeUpdate(ps));
				}
			}, service.getSourceName())).intValue();
		}catch(Exception e){
			excc = e;
			log.error("deleteInboundInfo()", excc);
		}
		if(excc != null) throw excc;
		return result;
	}
	/**
	 * Delete replica for addresseer
	 * @param ri
	 * @param peerCode
	 * @return
	 * @throws Exception
	 */
	public int deleteAddressee(ReplicaInfo ri, long peerCode) throws Exception {
		// Removes the single link between the replica hash and peerCode. The result is 0 when no
		// such link exists.
		RSErrMessage.throwNullPointerException(ri);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("{ DEL ... ").append(ri.dump()).toString());
		}
		int result = 0;
		Exception excc = null;
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			params.put("ri", ri);
			params.put("peerCode", new Long(peerCode));
			result = ((Integer)transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					ReplicaInfo ri = (ReplicaInfo)params.get("ri");
					Long peerCode = (Long)params.get("peerCode");
					PreparedStatement ps = dbExecutor.prepareStatement(SQL_DELETE_ADDR_FOR_RP);
					ps.setLong(1, ri.hash());
					ps.setLong(2, peerCode.longValue());
					return new Integer(dbExecutor.executeUpdate(ps));
				}
			}, service.getSourceName())).intValue();
		}catch(Exception e){
			excc = e;
			log.error("deleteAddressee()", excc);
		}
		if(excc != null) throw excc;
		return result;
	}

	/**
	 * Selects replica by hash.
	 * @param hash
	 * @return
	 */
	public synchronized ReplicaInfo selectReplica(long hash) {
		// Reads the row by hash into a new ReplicaInfo holding RUID, maker, download flag, size,
		// multi, priority, type and compression. CRC and piece data are not read. Returns null
		// when no row matches or when the query fails.
		if (log.isDebugEnabled()) log.debug(new StringBuilder("{ selectReplica() ").append(hash).toString());
		ReplicaInfo results = null;
			try {
				TransactionService transactionService = SystemRegistry.getTransactionService();
				Map params = new HashMap();
				params.put("hash", new Long(hash));
				results = (ReplicaInfo)transactionService.execute(params, new TransactionHandler(){
					public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
						Long hash = (Long)params.get("hash");
						ReplicaInfo ri = null;
						PreparedStatement ps = dbExecutor.prepareStatement(SQL_EXISTS_RUID);
						ps.setLong(1, hash.longValue());
						ResultSet rs = null;
						try {
							rs = ps.executeQuery();
							if (rs.next()) {
								String zipe = "0";
								ri = ReplicaInfo.valueOf(rs.getLong(RP_RUID));
								ri.setPeerInfo(PeerInfo.valueOf(rs.getLong(RP_MAKER)));
								String dlst = rs.getString(RP_DLST);
								// A flag counts as set only when the column parses to 1. Null or
								// any other number gives false.
								if (dlst == null || Integer.parseInt(dlst) != 1){
									ri.setDlst(false).setSize(rs.getLong(RP_SIZE));
								}else{
									ri.setDlst(true).setSize(rs.getLong(RP_SIZE));
								}
								String multi = rs.getString(RP_MULTI);
								if(multi == null || Integer.parseInt(multi) != 1){
									ri.setMulti(false).setPrio(rs.getInt(RP_PRIO));
								}else{
									ri.setMulti(true).setPrio(rs.getInt(RP_PRIO));
								}
								zipe = rs.getString(RP_ZIPE);
								if (zipe != null && Integer.parseInt(zipe) == 1){
									ri.setType(rs.getString(RP_TYPE)).setZipe(true);
								} else {
									ri.setType(rs.getString(RP_TYPE)).setZipe(false);
								}
							}
						} catch (Exception e) {
							throw e;
						} finally {
							dbExecutor.closeResultSet(rs);
						}
						return ri;
					}
				}, service.getSourceName());
			}catch(Exception e){
				log.error("selectReplicas()", e);
			}
		if (log.isDebugEnabled()) { 
			log.debug(new StringBuilder("Replica's selected: ").append(results).toString());
			log.debug("} selectReplica()");
		}
		return results;
	}
	/**
	 * Enqueue event.
	 * @param event
	 */
	private void enqueueEventLocal(final ReplicaInfo event) {
		RSErrMessage.throwNullPointerException(event);
		// Empty events get Integer.MIN_VALUE, and all others get their priority negated, so
		// priority 64 is enqueued at -64.
		final int priority = event.isEmpty() ? Integer.MIN_VALUE : -event.getPrio();
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Begin enqueueing: ").append(event).append("|").append(priority).toString());
		}
		// Only the RUID and peer info go into the queue, as a fresh object, so later changes to
		// the caller's event do not reach the queue.
		ReplicaInfo qri = ReplicaInfo.valueOf(event.getRuid());
		qri.setPeerInfo(event.getPeerInfo());
		eventsQueue.enqueue(qri, priority);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Enqueued: ").append(qri).append("|").append(priority).toString());
		}
		// handle() processes a non-empty event only while this flag is set, and clears it when it
		// does.
		isNotified = true;
	}
	/**
	 * Enqueue event.
	 * @param event
	 */
	public void enqueueEvent(final ReplicaInfo event) {
		enqueueEventLocal(event);
		// service.release() is called only after the event is already in the queue.
		service.release();
	}
	/**
	 * Returns true if a ready to send replicas exists.
	 * @return
	 */
	public synchronized boolean existsReplicas(final boolean outIn) {
		// Starts as TRUE, so a failed query reports that replicas exist.
		Boolean results = Boolean.TRUE;
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			params.put("isOutIn", new Boolean(outIn));
			results = (Boolean)transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					Boolean outIn = (Boolean)params.get("isOutIn");
					ResultSet rs = null;
					try {
						// true checks whether any link exists at all. false checks for an inbound
						// replica that is not yet downloaded.
						if (outIn.booleanValue()) {
							rs = dbExecutor.executeSelect(SQL_EXISTS_NOT_UPLOADED);
						} else {
							rs = dbExecutor.executeSelect(SQL_EXISTS_NOT_DOWNLOADED);
						}
						if(rs.next())
							return Boolean.TRUE;
						else
							return Boolean.FALSE;
					} catch (SQLException e) {
						throw e;
					} finally {
						dbExecutor.closeResultSet(rs);
					}
				}
			}, service.getSourceName());
		}catch(Exception e){
			log.error("existsReplicas()", e);
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("REPLICAS EXISTS|OUT-IN: ").append(results).append("|").append(outIn).toString());
		}
		return results.booleanValue();
	}

	/**
	 * Returns replicas count. 
	 * @param outIn
	 * @param downloaded
	 * @return
	 */
	public synchronized int getReplicasCount(final boolean outIn, final boolean downloaded){
		// Counts queue rows by direction and download flag. outIn true and downloaded false gives
		// WHERE (RP_OUTIN = '1') AND (RP_DLST = '0'). A failure returns -1.
		Object result = null;
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			params.put("isOutIn", new Boolean(outIn));
			params.put("isDlst", new Boolean(downloaded));
			result = transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					Boolean outIn = (Boolean)params.get("isOutIn");
					Boolean downloaded = (Boolean)params.get("isDlst");
					StringBuffer sql = new StringBuffer(128);
					sql.append("SELECT COUNT(RP_CODE) FROM ").append(QUEUE_TABLE_NAME);
					sql.append(" WHERE (").append(RP_OUTIN).append(" = ").append(outIn.booleanValue() ? "'1'" : "'0'");
					sql.append(") AND (").append(RP_DLST).append(" = ").append(downloaded.booleanValue() ? "'1'" : "'0'").append(")");
					ResultSet rs = null;
					int count = 0;
					try {
						rs = dbExecutor.executeSelect(sql.toString());
						if(rs.next()){
							count += rs.getInt(1);
						}
					} catch (SQLException e) {
						throw e;
					} finally {
						dbExecutor.closeResultSet(rs);
					}
					return new Integer(count);
				}
			}, service.getSourceName());
		}catch(Exception e){
			result = new Integer(-1);
			log.error("getReplicasCount()", e);
		}
		return ((Integer)result).intValue();
	}
	/**
	 * Returns active replicas count.
	 * @return
	 */
	public synchronized int getActiveReplicasCount(final PeerInfo peerInfo) {
		// Counts links for one peer, or all links when peerInfo is null. The peer code is written
		// into the SQL text. A failure returns -1.
		Object result = null;
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			params.put("pi", peerInfo);
			result = transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					PeerInfo peerInfo = (PeerInfo)params.get("pi");
					String sql = new StringBuilder("SELECT COUNT(").append(RP_CODE).append(") FROM ").append(ADDRESSEE_TABLE_NAME).toString();
					StringBuffer buf = new StringBuffer(sql);
					if(peerInfo != null){
						buf.append(" WHERE ").append("PEER_CODE").append(" = ");
						buf.append(peerInfo.getCode());
					}
					buf.append("");
					ResultSet rs = null;
					int count = 0;
					try {
						rs = dbExecutor.executeSelect(buf.toString());
						if(rs.next()){
							count += rs.getInt(1);
						}
					} catch (SQLException e) {
						throw e;
					} finally {
						dbExecutor.closeResultSet(rs);
					}
					return new Integer(count);
				}
			}, service.getSourceName());
		}catch(Exception e){
			result = new Integer(-1);
			log.error("getActiveReplicas()", e);
		}
		return ((Integer)result).intValue();
	}
	/**
	 * Returns replicas size.
	 * @param outIn
	 * @param peer
	 * @return
	 */
	public synchronized long getReplicasSize(boolean outIn, PeerInfo peer) {
		// "__TOTAL_TYPE__" tells the general variant not to filter by type, and false leaves out
		// the real-time filter.
		return getReplicasSize(outIn, "__TOTAL_TYPE__", peer, false);
	}
	/**
	 * Gets replicas size
	 * @param outIn is it outbound replica or not
	 * @param rt replica type
	 * @param peer peer to filter by, all peers if null
	 * @param isRT only real time replicas
	 * @return replicas size
	 */
	public synchronized long getReplicasSize(final boolean outIn, final String rt, final PeerInfo peer, final boolean isRT) {
		// Returns -1 on failure. Each filter is added as " AND (...)". With outIn true, a type and
		// isRT true, the WHERE part ends with "STATUS IN (0,1) AND (<queue>.RP_TYPE = ?) AND
		// (<queue>.RP_PRIO>63)".
		Object result = null;
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			params.put("isOutIn", new Boolean(outIn));
			params.put("pi", peer);
			result = transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					Boolean outIn = (Boolean)params.get("isOutIn");
					PeerInfo peerInfo = (PeerInfo)params.get("pi");
					String sql = null;
					String v = null;
					// Outbound sizes are summed over links not yet confirmed (status 0 or 1), so a
					// replica counts once for each such peer.
					if(outIn.booleanValue()){
						sql = new StringBuilder("SELECT SUM(")
                        .append(RP_SIZE).append(") FROM ")
                        .append(QUEUE_TABLE_NAME).append(" INNER JOIN ")
                        .append(ADDRESSEE_TABLE_NAME).append(" ON (")
                        .append(QUEUE_TABLE_NAME).append(".")
                        .append(RP_CODE).append(" = ")
                        .append(ADDRESSEE_TABLE_NAME).append(".")
                        .append(RP_CODE).append(")")
                        .append(" WHERE ")
                        .append(QUEUE_TABLE_NAME).append(".")
                        .append(RP_OUTIN).append(" = '1' AND ")
                        .append(ADDRESSEE_TABLE_NAME).append(".")
                        .append(STATUS).append(" IN (0,1)").toString();
						v = " AND (";
					}else{
						// The inbound sum covers every queue row with RP_DLST '0' and has no
						// RP_OUTIN condition.
						sql = new StringBuilder("SELECT SUM(")
                        .append(RP_SIZE).append(") FROM ")
                        .append(QUEUE_TABLE_NAME).append(" WHERE (")
                        .append(RP_DLST).append(" = '0')").toString();
						v = " AND (";
					}
					StringBuffer buf = new StringBuffer(sql);
					if(peerInfo != null){
						buf.append(v).append("PEER_CODE")
						   .append(" = ");
						buf.append(peerInfo.getCode()).append(")");
					}
					// Only the type filter uses a placeholder, so it is always parameter 1.
					boolean byType = rt != null && !rt.equals("__TOTAL_TYPE__");
					if(byType){
						buf.append(v).append(QUEUE_TABLE_NAME).append(".")
						.append(RP_TYPE).append(" = ");
						buf.append("?)");
					}
					if(isRT){
						buf.append(v).append(QUEUE_TABLE_NAME).append(".")
						.append(RP_PRIO).append(">");
						buf.append(63).append(")");
					}
					buf.append("");
					ResultSet rs = null;
					long size = 0;
					try {
						PreparedStatement ps = dbExecutor.prepareStatement(buf.toString());
						if (byType) {
							ps.setString(1, rt);
						}
						rs = dbExecutor.executeQuery(ps);
						if(rs.next()){
							size += rs.getLong(1);
						}
					} catch (SQLException e) {
						throw e;
					} finally {
						dbExecutor.closeResultSet(rs);
					}
					return new Long(size);
				}
			}, service.getSourceName());
		}catch(Exception e){
			result = new Long(-1);
			Logger.error(this, e);
		}
		return ((Long)result).longValue();
	}
	/**
	 * Gets replicas
	 * @param outIn
	 * @param rt
	 * @param peer
	 * @return
	 */
	public synchronized List getReplicasList(final boolean outIn, final String rt, final PeerInfo peer) {
		// Returns null when the query fails. Each element carries only RUID, maker, type and size.
		Vector result = null;
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			params.put("isOutIn", new Boolean(outIn));
			params.put("rt", rt);
			params.put("pi", peer);
			result = (Vector)transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					Boolean outIn = (Boolean)params.get("isOutIn");
					String rt = (String)params.get("rt");
					PeerInfo peerInfo = (PeerInfo)params.get("pi");
					String sql = null;
					String v = null;
					// The outbound join has no WHERE of its own, so the first filter opens one and
					// later filters use AND. The inbound query already has a WHERE, so every
					// filter uses AND.
					if(outIn.booleanValue()){
						sql = new StringBuilder("SELECT ")
						.append(RP_RUID).append(", ")
						.append(RP_MAKER).append(", ")
						.append(RP_TYPE).append(", ")
						.append(RP_SIZE).append(" FROM ")
	                       .append(QUEUE_TABLE_NAME).append(" INNER JOIN ")
	                       .append(ADDRESSEE_TABLE_NAME).append(" ON (")
	                       .append(QUEUE_TABLE_NAME).append(".")
	                       .append(RP_CODE).append(" = ")
	                       .append(ADDRESSEE_TABLE_NAME).append(".")
	                       .append(RP_CODE).append(")").toString();
						v = " WHERE (";
					}else{
						sql = new StringBuilder("SELECT ")
						.append(RP_RUID).append(", ")
						.append(RP_MAKER).append(", ")
						.append(RP_TYPE).append(", ")
						.append(RP_SIZE).append(" FROM ")
	                       .append(QUEUE_TABLE_NAME).append(" WHERE (")
	                       .append(RP_DLST).append(" = '0')").toString();
						v = " AND (";
					}
					StringBuffer buf = new StringBuffer(sql);
					if(peerInfo != null){
						buf.append(v).append("PEER_CODE")
						   .append(" = ");
						buf.append(peerInfo.getCode()).append(")");
						v = " AND (";
					}
					// The type is compared with LIKE, so a caller may pass a pattern with SQL
					// wildcards.
					if(rt != null){
						buf.append(v).append(RP_TYPE).append(" LIKE ");
						buf.append("?)");
					}
					buf.append("");
					ResultSet rs = null;
					Vector results = null;
					try {
						PreparedStatement ps = dbExecutor.prepareStatement(buf.toString());
						if (rt != null) {
							ps.setString(1, rt);
						}
						rs = dbExecutor.executeQuery(ps);
						results = new Vector(10);
						while(rs.next()){
							ReplicaInfo ri = ReplicaInfo.valueOf(rs.getLong(RP_RUID));
							ri.setPeerInfo(PeerInfo.valueOf(rs.getLong(RP_MAKER)));
							ri.setType(rs.getString(RP_TYPE))
                   			  .setSize(rs.getLong(RP_SIZE));
							results.add(ri);
							if (log.isDebugEnabled()) {
								log.debug(new StringBuilder("RP|SIZE: ").append(ri.dump()).toString());
							}
						}
					} catch (SQLException e) {
						throw e;
					} finally {
						dbExecutor.closeResultSet(rs);
					}
					return results;
				}
			}, service.getSourceName());
		}catch(Exception e){
			log.error("getReplicasSize", e);
		}
		return result;
	}
	/**
	 * After pause sets replication publisher.
	 */
	public void updateClient() {
		// Picks up whichever replication client the service holds now. handle() uses this field
		// for every publish.
		replicationClient = service.getReplicationClient();
	}
	/**
	 * Processes events queue.
	 */
	public void handle() {
		// lastResetReplicaState is static, so all instances share the five-minute (300000 ms)
		// timer. Links left in NOTIFYING are reset only while no client is running.
		if (!replicationClient.existsRunning() && System.currentTimeMillis() - lastResetReplicaState > 300000L) {
			int count = resetReplicasState(null);
			lastResetReplicaState = System.currentTimeMillis();
			// When links were reset and nothing is queued, an event with RUID -1 and peer code -1
			// is queued so that the loop below runs.
			if (count > 0 && eventsQueue.isEmpty()) {
                ReplicaInfo qri = ReplicaInfo.valueOf(-1L);
				qri.getPeerInfo().setCode(-1L);
                enqueueEventLocal(qri);
			}
		}
		log.debug(new StringBuilder("Begin handle isEmpty=").append(this.eventsQueue.isEmpty()).append(" existsAvailable=").append(this.service.getPeerManager().existsAvailable()).toString());
		// Nothing is done unless there are events and at least one available peer.
		if(!eventsQueue.isEmpty() && service.getPeerManager().existsAvailable()){
			Object event = null;
			while (!eventsQueue.isEmpty()) {
				if(log.isDebugEnabled()) {
		            log.debug(new StringBuilder("In queue: ")
		                               .append(eventsQueue.length()).toString());
		        }
				// The check comes before the dequeue, so an event waits in the queue until a
				// publisher is ready.
				if (!replicationClient.existsReadyPublisher()) break;
				event = eventsQueue.dequeue();
                boolean dummy = ((ReplicaInfo)event).isDummy();
                boolean isEmpty = eventsQueue.isEmpty();
                if(log.isDebugEnabled()) {
                    log.debug(new StringBuilder("Dequeud: ").append((ReplicaInfo)event).toString());
                }
                // A dummy event is dropped unless it was the last one in the queue.
                if(dummy && !isEmpty) {
                    if (log.isDebugEnabled()) {
                        log.debug("Skip dummy replica info");
                    }
                    continue;
                }
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Replica candidate for processing: ").append((ReplicaInfo)event).toString());
				}
                PeerInfo peer = null;
                // For an empty event, this maker code selects the single peer to notify.
                long ruid = ((ReplicaInfo)event).getMakerCode();
				boolean isReplicaEmpty = ((ReplicaInfo)event).isEmpty();
				// Non-empty events share one isNotified flag. The first one dequeued clears it and
				// triggers a pass over all peers, and the rest are dequeued and dropped until
				// enqueueEventLocal sets the flag again. Each pass sends whatever the database
				// holds, so one pass covers them.
				if (!isReplicaEmpty && !dummy) {
					if (!isNotified) {
						if (log.isDebugEnabled()) {
							log.debug(new StringBuilder("Skip replica candidate: ").append((ReplicaInfo)event).toString());
						}
		                continue;
					}
					isNotified = false;
				}
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Replica is processing: ").append((ReplicaInfo)event).toString());
				}
				PeerInfo[] peers = service.getPeerManager().getKnownPeers();
				for(int j = 0; j < peers.length; j++){
                    peer = peers[j];
                    // An empty event notifies only the peer whose code equals its maker code, and
                    // skips all others. Any other event notifies every known peer that is
                    // available and alive.
                    if(isReplicaEmpty && (peer.getCode() != ruid)) {
    					if (log.isDebugEnabled()) {
    						log.debug(new StringBuilder("Skip peer about: ").append(peer).toString());
    					}
                        continue;
                    }else{
                        if(peer.isAvailable() && peer.isAlive()){
        					if (log.isDebugEnabled()) {
        						log.debug(new StringBuilder("Notify peer about: ").append(peer).toString());
        					}
	        				HashMap paramsWeAsClient = new HashMap();
	        				// notifyFMA returns false when replicas are left or the publish
	        				// failed, so a peer event is queued to try that peer again.
	        				if (!notifyFMA(peer, paramsWeAsClient)){
        						enqueueEventLocal(ReplicaInfo.valueOf(peer));
	        				}
	                        int weActAsSessionCount = 0;
	                        try{
	                            log.debug(new StringBuilder("AntiFlood sleep is preparing: ").append(peer).toString());
	                            int messageSize = 0;
	                            Integer messageSizeInt = (Integer)paramsWeAsClient.get("messageSize");
	                            if (messageSizeInt != null && messageSizeInt.intValue() > 0) {
	                            	messageSize = messageSizeInt.intValue();
	                            }
	                            Integer weActAsSessionCountInt = (Integer)paramsWeAsClient.get("weActAsSessionCount");
	                            if (weActAsSessionCountInt != null && weActAsSessionCountInt.intValue() > 0) {
	    	                        weActAsSessionCount = weActAsSessionCountInt.intValue();
	                            }
	                        	// The configured upload limit is in kilobytes, so 100 becomes
	                        	// 102400 bytes per second.
	                        	int KiloBytesPerSecond = ConfigHandler.getInstance().getUploadMaxBandwidth();
	                        	int maxBytesPerSecond = KiloBytesPerSecond*1024;
	                            int currentSessionCount = service.getFetchUploadMgr().getCurrentSessionCount();
	    	                    // Sessions this notification uses are subtracted, so the sleep is
	    	                    // computed for the other upload sessions only.
	    	                    int subscriberSessionCount = currentSessionCount - weActAsSessionCount;
	                            long sleepTime = Session.calculateSleepTime(maxBytesPerSecond, subscriberSessionCount, INetClient.DEFAULT_STREAM_BUFF_SIZE);
	                            long oldSleepTime = sleepTime;
	                            // With one session and a message smaller than the stream buffer,
	                            // the sleep is scaled by the message's share of the buffer: 8000
	                            // ms for half a buffer becomes 4000 ms. Multiplying before
	                            // dividing keeps the fraction.
	                            if (weActAsSessionCount == 1 && messageSize < INetClient.DEFAULT_STREAM_BUFF_SIZE) {
	                            	sleepTime = sleepTime*messageSize/INetClient.DEFAULT_STREAM_BUFF_SIZE;
		                            if (log.isDebugEnabled()) {
		                                log.debug(new StringBuilder("AntiFlood sleep: messageSize=").append(messageSize)
			                            	.append(", DEFAULT_STREAM_BUFF_SIZE=").append(INetClient.DEFAULT_STREAM_BUFF_SIZE)
		                            		.append(", sleepTime ajusted from ").append(oldSleepTime)
		                            		.append(" to ").append(sleepTime).toString()
		            					);
		                            }
	                            }
	                            // The scaled value is raised to at least 2000 ms, but the next
	                            // check sets it to 0 when nothing was sent to this peer.
	                            if (sleepTime < 2000) sleepTime = 2000;//минимальный sleep 
	                            if (weActAsSessionCount == 0) {
		                            if (log.isDebugEnabled()) {
		                                log.debug("Nothing was sent during current cycle. Reseting sleepTime to 0");
		                            }
	                            	sleepTime = 0;
	                            }
	                            if (log.isDebugEnabled()) {
	                                log.debug(new StringBuilder("AntiFlood sleep: going to sleep. Current subscriber sessions=")
	                                .append(subscriberSessionCount - weActAsSessionCount)
	                                .append(", weActAsSessionCount=").append(weActAsSessionCount)
	                            	.append(", sleepTime=").append(sleepTime).toString()
	                            			);
	                            }
	                            Thread.sleep(sleepTime);
	                            
	                        }catch(InterruptedException e){
	                            if (log.isDebugEnabled()) {
	                                log.debug(new StringBuilder("AntiFlood sleep interrupted: ").append(peer).toString());
	                            }
	                        }finally{
	                        	// Takes back the 2×weActAsSessionCount that notify or notifyFMA
	                        	// added, even when the sleep was interrupted.
	                        	service.getFetchUploadMgr().addPublishingInProgress(-2*weActAsSessionCount);
	                        }
                        }
                    }
                }
			}
		}
	}
	/**
	 * Resets replicas state for specified peer (all peers if null).
     * @return number of affected rows
	 */
	public final int resetReplicasState(final PeerInfo addressee){
		// With null, every NOTIFYING link returns to NNOTIFIED. Otherwise only that peer's links
		// do, and its code is written into the SQL text. A failure counts as 0 rows.
		Integer result = null;
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			params.put("pi", addressee);
			result = (Integer)transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					PeerInfo addressee = (PeerInfo)params.get("pi");
					String sql = SQL_UPDATE_ADDR_NOTIFYING2;
					if (addressee != null) {
						String v = new StringBuilder("UPDATE ").append(ADDRESSEE_TABLE_NAME)
								   .append(" SET ").append(STATUS).append(" = ").append(NNOTIFIED)
								   .append(" WHERE (").append(STATUS).append(" = ").append(NOTIFYING)
								   .append(") AND (").append("PEER_CODE").append(" = ").toString();
								   
						sql = new StringBuilder(v).append(addressee.getCode()).append(")").toString();
					}
					return new Integer(dbExecutor.executeUpdate(sql));
				}
			}, service.getSourceName());
		}catch(Exception e){
			result = new Integer(0);
			log.error("resetReplicas()", e);
		}
		if (log.isDebugEnabled()) {
			log.debug("Replicas state's reset for: " + result + " replicas");
			log.debug("} resetReplicasState() for " + addressee);
		}
		return result.intValue();
	}
	/**
	 * Notifies specified peer about it.
	 * @param peer
	 * @return
	 */
	private final synchronized boolean notify(final PeerInfo peer, HashMap<String, Object> weAsClientParams) {
		// Reads the pending replicas for the peer from the queue tables, builds one request
		// message from them, marks those links NOTIFYING and publishes. A failed publish sets them
		// back to NNOTIFIED and returns false. False also means replicas were left out of the
		// message, and any exception returns true.
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("{ Notify peer: ").append(peer).toString());
		}
		Boolean results = Boolean.FALSE;
        Map params = new HashMap();
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			params.put("pi", peer);
			results = (Boolean)transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					PeerInfo peer = (PeerInfo)params.get("pi");
					PreparedStatement ps = dbExecutor.prepareStatement(SQL_SELECT_RUID);
					ps.setLong(1, peer.getCode());
					ResultSet rs = dbExecutor.executeQuery(ps);
					MessagingProtocol.ReturnableMessagingProtocol returnable = MessagingProtocol.toHrRequest(rs, service.getPeerManager().getMyInfo(), service.getStorageManager(), ReplicationServiceFactory.getMaxRealTimeSize());
					MessagingProtocol hr = returnable.protocol;
					dbExecutor.closeResultSet(rs);
		            if(hr.getReplicas().size() > 0){
		            	// The session estimate and message size go into params so that the finally
		            	// block can copy them to the caller, who uses them for the sleep and for
		            	// undoing this increment.
		            	int weActAsSessionCount = calculateWeActAsSessionCount(hr.getMessage().length());
                        params.put("weActAsSessionCount", new Integer(weActAsSessionCount));
                        params.put("messageSize", new Integer(hr.getMessage().length()));
                        service.getFetchUploadMgr().addPublishingInProgress(2*weActAsSessionCount);
	                    // Links are set to NOTIFYING before publishing, so a response that arrives
	                    // during the publish finds them in that state.
	                    StringBuffer sql = prepareUpdateStateStatement(peer, hr, SQL_UPDATE_ADDR_NOTIFYING);
	                    dbExecutor.executeUpdate(sql.toString());
	                    if(!replicationClient.publish(peer, hr)){
	                        if (log.isDebugEnabled()) {
	                            log.debug(new StringBuilder("Couldn't notify peer: ").append(peer).toString());
	                        }
	                        sql = prepareUpdateStateStatement(peer, hr, SQL_UPDATE_ADDR_NNOTIFIED);
	                        dbExecutor.executeUpdate(sql.toString());
	                        return Boolean.FALSE;
	                    }
		            }
		            if(returnable.replicasLeftForProcessing){
		                return Boolean.FALSE;
		            }
                    return Boolean.TRUE;
				}
			}, service.getSourceName());
		}catch(Exception e){
			log.error("notify()", e);
			//если была ошибка коммита - возвращаем стандартный вариант
			return true;
		} finally {
			// The counters are copied in the finally block, so the caller gets them even when the
			// transaction threw after the increment.
			if (weAsClientParams != null && params.get("weActAsSessionCount") != null) {
				weAsClientParams.put("weActAsSessionCount", params.get("weActAsSessionCount"));
			}
			if (weAsClientParams != null && params.get("messageSize") != null) {
				weAsClientParams.put("messageSize", params.get("messageSize"));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("} notify()");
		}
		return results.booleanValue();
	}

	/**
	 * Notifies specified peer about replicas list.
	 * @param peer
	 * @return false if replicas still left 
	 */
	@SuppressWarnings("unchecked")
	private final synchronized boolean notifyFMA(final PeerInfo peer, HashMap<String, Object> weAsClientParams) {
		// Same steps as notify, but the replicas come from BOReplicationService.getReplicaToSend
		// instead of the queue query. Any exception returns true.
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("{ Notify peer: ").append(peer).toString());
		}
		Boolean results = Boolean.FALSE;
        Map params = new HashMap();
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			List replicaToSend = BOReplicationService.getInstance().getReplicaToSend(service.getPeerManager().getMyInfo(), peer);
			params.put("pi", peer);
			params.put("replicaList", replicaToSend);
			results = (Boolean)transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					PeerInfo peer = (PeerInfo)params.get("pi");
					List replicaToSend = (List)params.get("replicaList");
		            
					MessagingProtocol hr = MessagingProtocol.toHrRequestFMA(replicaToSend, service.getPeerManager().getMyInfo(), service.getStorageManager(), ReplicationServiceFactory.getMaxRealTimeSize());
		            if(hr.getReplicas().size() > 0){
		            	int weActAsSessionCount = calculateWeActAsSessionCount(hr.getMessage().length());
                        params.put("weActAsSessionCount", new Integer(weActAsSessionCount));
                        params.put("messageSize", new Integer(hr.getMessage().length()));
                        service.getFetchUploadMgr().addPublishingInProgress(2*weActAsSessionCount);
	                    StringBuffer sql = prepareUpdateStateStatement(peer, hr, SQL_UPDATE_ADDR_NOTIFYING);
	                    dbExecutor.executeUpdate(sql.toString());
	                    if(!replicationClient.publish(peer, hr)){
	                        if (log.isDebugEnabled()) {
	                            log.debug(new StringBuilder("Couldn't notify peer: ").append(peer).toString());
	                        }
	                        sql = prepareUpdateStateStatement(peer, hr, SQL_UPDATE_ADDR_NNOTIFIED);
	                        dbExecutor.executeUpdate(sql.toString());
	                        return Boolean.FALSE;
	                    }
		            }
		            // If the message holds fewer replicas than were offered, for example 20 out of
		            // 50, it returns false and handle queues the peer for another round.
		            if(replicaToSend.size() > hr.getReplicas().size()){
		                return Boolean.FALSE;
		            }
                    return Boolean.TRUE;
				}
			}, service.getSourceName());
		}catch(Exception e){
			log.error("notify()", e);
			//если была ошибка коммита - возвращаем стандартный вариант
			return true;
		} finally {
			if (weAsClientParams != null && params.get("weActAsSessionCount") != null) {
				weAsClientParams.put("weActAsSessionCount", params.get("weActAsSessionCount"));
			}
			if (weAsClientParams != null && params.get("messageSize") != null) {
				weAsClientParams.put("messageSize", params.get("messageSize"));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("} notify()");
		}
		return results.booleanValue();
	}
	
	/**
	 * Updates states for enqueued replicas.
	 * @param addressee
	 * @param hr
	 */
	public synchronized void processResponse(final PeerInfo addressee, final MessagingProtocol hr, final String response) {
		// Both arguments are required. A non-null response moves the message's links to NOTIFIED.
		// A null response moves them back to NNOTIFIED and queues the peer again. Errors are
		// logged, not thrown.
		RSErrMessage.throwNullPointerException(addressee);
		RSErrMessage.throwNullPointerException(hr);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("{ processResponse() from: ").append(addressee).toString());
		}
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			params.put("pi", addressee);
			params.put("protocol", hr);
			params.put("response", response);
			transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					PeerInfo addressee = (PeerInfo)params.get("pi");
					MessagingProtocol hr = (MessagingProtocol)params.get("protocol");
					String response = (String)params.get("response");
					StringBuffer sql = null;
					if (response != null) {
						// The response is parsed into hr first, so the update covers the replicas
						// hr lists after parsing.
						hr.fromHrResponse(response);
						sql = prepareUpdateStateStatement(addressee, hr, SQL_UPDATE_ADDR_NOTIFIED);
					} else {
						sql = prepareUpdateStateStatement(addressee, hr, SQL_UPDATE_ADDR_NNOTIFIED);
					}
					int updated = 0;
					int deleted = 0;
					if((updated = dbExecutor.executeUpdate(sql.toString())) > 0){
						if (log.isDebugEnabled()) {
							log.debug(new StringBuilder("Replicas notified|deleted: ").append(updated).append("|").append(deleted).toString());
						}
					}
					if (response != null) {
						
						Object obj = null;
						//отправляем статистику по отправленным rt-репликам
						StringBuffer sql2 = new StringBuffer(SQL_SELECT_RT_REPLICAS);
						Vector v = hr.getReplicas();
						ReplicaInfo ri = null;
						for(int i = 0; i < v.size(); i++){
		    				ri = (ReplicaInfo)v.get(i);
							sql2.append(",").append(ri.hash());
		    			}
						sql2.append("))");
						
			            ResultSet rs = null;
			            try {
			            	rs = dbExecutor.executeSelect(sql2.toString());
		        			ReplicaInfo rti = ReplicaInfo.valueOf(0L);
			                while(rs.next()){
			                	rti.setType(rs.getString(RP_TYPE)).setRuid(rs.getLong(RP_RUID));
				            	//индикация передачи RT
			                	rti.setPrio(rs.getInt(RP_PRIO)).setSize(rs.getLong(RP_SIZE));
			                    if(rti.isRtPrio()) service.getFetchUploadMgr().getProgressUpdater().updateProgressInfo(rti.getType(), 0, rti.getSize(), true);
			                	if (log.isDebugEnabled()) {
			                		log.debug(new StringBuilder("RT Replica's uploaded RP|PRIO|SIZE: ").append(rti).append("|").append(rti.getPrio()).append("|").append(rti.getSize()).toString());
			                	}
			        		}
			            }catch(SQLException e){
			                Logger.error(this, e);
			                throw e;
			            }finally{
			                dbExecutor.closeResultSet(rs);
			            }
					}
					if (response == null) {
						if (log.isDebugEnabled()) {
							log.debug(new StringBuilder("Enqueue peer event due to null response from: ").append(addressee).toString());
						}
                        // Recoveryable operation
						enqueueEvent(ReplicaInfo.valueOf(addressee));
                    }
					return null;
				}
			}, service.getSourceName());
		}catch(Exception e){
			Logger.error(this, e);
		}
		if (log.isDebugEnabled()) {
			log.debug("} processResponse()");
		}
	}
	/**
	 * Prepares sql statement.
	 * @param addressee
	 * @param hr
	 * @param s
	 * @return
	 */
	private final StringBuffer prepareUpdateStateStatement(final PeerInfo addressee, final MessagingProtocol hr, final String s){
		// With NOTIFIED, peer code 7 and hashes 11 and 12 the result is "... SET STATUS = 2 WHERE
		// (PEER_CODE = 7) AND (RP_CODE IN (0,11,12))". The leading 0 keeps the list valid when the
		// message has no replicas.
		StringBuffer sql = new StringBuffer(s);
		sql.append(addressee.getCode()).append(") AND (");
		sql.append(RP_CODE).append(" IN (0");
        ReplicaInfo ri = null;
        Vector v = hr.getReplicas();
		for(int i = 0; i < v.size(); i++){
			ri = (ReplicaInfo)v.get(i);
			sql.append(",").append(ri.hash());
		}
		sql.append("))");
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Notify ST: ").append(sql).toString());
		}
		return sql;
	}
	/**
	 * Returns queue tuner.
	 * @return
	 */
	public QueueTuner getTuner() {
		return queueTuner;
	}
	/**
	 * Forces maintenance.
	 */
	public void maintain(){
		queueMaintainer.maintain();
	}

	public void deleteReplica(ReplicaInfo event) {
	}

	public void forceReloadReplica(ReplicaInfo ri) throws Exception{
	}

	public void processQuery(QueryEvent query, OutputStream os) {
		// Answers a control-channel query: the replicas named in the query are handled, and a
		// HandleReplicaInfo with the local peer, a header of MC_HANDLE_REPLICA plus the code of
		// the message's peer, and the response protocol is written to os with Java serialization.
		SubcriberHandleReplicas subscriberHandleReplicas = new SubcriberHandleReplicas(service);
		try {
			PeerInfo peerInfo = service.getPeerManager().getMyInfo();
			MessagingProtocol hr = subscriberHandleReplicas.handleReplicas(query.toString());
			StringBuffer message = new StringBuffer();
			message.append(MessagingProtocol.MC_HANDLE_REPLICA).append(';').append(hr.getPeerInfo().getCode());
			HandleReplicaInfo info = new HandleReplicaInfo(peerInfo , message.toString(), hr.toHrResponse().toString());
			log.debug(new StringBuilder("Sent protocol =").append(hr.toHrResponse().toString()).toString());
			os.write(info.serialize());
		} catch (IOException e) {
			log.error(e.getMessage());
			// I/O failures become RuntimeException, so the caller sees them unchecked.
			throw new RuntimeException(e);
		}
	}
	
	public void processResponse(QueryEvent event) {
		// deserialize runs outside the try, so its RuntimeException for a bad stream or a rejected
		// class reaches the caller. A null result is only logged.
		HandleReplicaInfo info = HandleReplicaInfo.deserialize(event);
		if(info == null){
			Logger.error(this, "Invalid propagation response message");
			return;
		}
		try {
			PeerInfo peerInfo = info.peerInfo;
			String protocol = info.protocol;
			String responseProtocol = info.responseProtocol;
			log.debug(new StringBuilder("Process Response protocol size=").append(info.protocol.length()).append(" response size=").append(info.responseProtocol.length()).toString());
    		if (log.isDebugEnabled()) {
    			log.debug("Handled replicas () for: " + peerInfo);
    		}
    		// The header string is parsed as a request and passed on with the response text, so
    		// the links of the responding peer are updated.
    		this.processResponse(peerInfo, MessagingProtocol.fromHrRequest(protocol),responseProtocol);
		} catch(Exception e){
			log.error("Handled replicas ()", e);
		} 
	}

	public QueryResponse getControlChannelClient() {
        // Creates the channel at most once, under the dedicated lock. Its name comes from
        // buildControlChannelName and this instance answers its queries.
        synchronized(controlChannelClientSync){
            if(queryResponse == null){
                try {
                    queryResponse = new QueryResponse(buildControlChannelName(service.getServiceId()).toString(), service.getDomain(), this, true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
		return queryResponse;
	}
	
	public static final StringBuffer buildControlChannelName(String serviceId){
		// A service id of "S1" gives "CTRL Channel-S1".
		StringBuffer sb = new StringBuffer(128);
		sb.append("CTRL Channel-").append(serviceId);
		return sb;
	}
	/**
	 * Calculates we as session count. It means, it's the maximum number of
	 * sessions that can be used for exchanging replicas, while sending
	 * XXX_HANDLE_REPLICAS message
	 * @param messageSize
	 * @return
	 */
	private static int calculateWeActAsSessionCount (int messageSize) {
		// 0 or anything above 102400 bytes is counted as 102400. The size is then divided by the
		// stream buffer size and raised to at least 1, so 2.5 buffers give 2.
		if (messageSize == 0 || messageSize > 100*1024) {
			messageSize = 100*1024;
		}
		int weActAsSessionCount = messageSize / INetClient.DEFAULT_STREAM_BUFF_SIZE;
		if (weActAsSessionCount < 1) {
			weActAsSessionCount = 1;
		}
		return weActAsSessionCount;
	}
	
	/**
	 * Removes outbound replicas that no longer exist in ADDRESSEE table.
	 */
    public int removeTransferredReplicas() throws Exception{
		// Returns the number of outbound rows deleted. A failure is logged and rethrown.
		if (log.isDebugEnabled()) {
			log.debug("Removing all transferred replicas");
		}
		Integer result = null;
		Exception excc = null;
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			HashMap params = new HashMap();
			result = (Integer)transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					PreparedStatement ps = dbExecutor.prepareStatement(MZ_SQL_DELETE_REPLICAS_DOWNLOADED_BY_EVERYONE);
					return new Integer(dbExecutor.executeUpdate(ps));
				}
			}, service.getSourceName());
		}catch(Exception e){
			excc = e;
			log.error("removeTransferredReplicas()", excc);
		}
		if(excc != null)
			throw excc;
		return result;
	}
    /**
     * Checks whether replica is assigned to the peer as addressee.
     * @param replicaHashCode
     * @param peerCode
     * @return
     */
    public boolean isReplicaAssignedToPeer(long replicaHashCode, long peerCode){
		// Returns false when the lookup fails as well as when there is no link.
		if (log.isDebugEnabled()) {
			log.debug("{ isReplica = " + replicaHashCode + " assignedToPeer " + peerCode);
		}
		Boolean result = Boolean.FALSE;
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			params.put("hash", new Long(replicaHashCode));
			params.put("pCode", new Long(peerCode));
			result = (Boolean)transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					Long hash = (Long)params.get("hash");
					Long peerCode = (Long)params.get("pCode");
					PreparedStatement ps = dbExecutor.prepareStatement(MZ_SQL_IS_REPLICA_ASSIGNED);
					ps.setLong(1, hash.longValue());
					ps.setLong(2, peerCode.longValue());
					ResultSet rs = null;
					try {
						rs = ps.executeQuery();
						if (rs.next()) {
							return Boolean.TRUE;
						}
					} catch (Exception e) {
						throw e;
					} finally {
						dbExecutor.closeResultSet(rs);
					}
					return Boolean.FALSE;
				}
			}, service.getSourceName());
		}catch(Exception e){
			log.error("isReplicaAssignedToPeer()", e);
		}
		if (log.isDebugEnabled()) {
			log.debug("} isReplica = " + replicaHashCode + " assignedToPeer " + peerCode + " = " + result.booleanValue());
		}
		return result.booleanValue();
	}

    public static void main(String[] args){
    	// Prints a set of statement strings to standard output.
    	System.out.println(QueueManagerImpl.SQL_CREATE_RQUEUE);
    	System.out.println("UPDATE RPEERADDRESS SET LAST_REPLICA_VERSION=? WHERE PEER_CODE=?");
    	System.out.println("012345".substring(1));
    	System.out.println(SQL_SELECT_CHECK_REPLICAS_EXIST);
    	System.out.println(SQL_SELECT_REPLICAS_FOR_VERSION);
    	System.out.println(QueueManagerImpl.SQL_SELECT_METADATA_FMA);
    	System.out.println(QueueManagerImpl.SQL_SELECT_RUID_PEERS);
    	System.out.println(SQL_SELECT_ACTIVE_INRUID_MZ);
    	System.out.println(QueueManagerImpl.SQL_UPDATE_BITMASK);
    	System.out.println(QueueManagerImpl.SQL_SET_REPLICA_DOWNLOADED);
    }

	/**
	 * Carries one reply between peers: the sending peer, a header string and the response
	 * protocol. It is serialized whole, so PeerInfo must be serializable as well.
	 */
	private static class HandleReplicaInfo implements Serializable {
		/**
		 * A fixed serialVersionUID lets both peers read the same stream even when their builds
		 * compile the class separately.
		 */
		private static final long serialVersionUID = -7150624036173359988L;
		final PeerInfo peerInfo;
		final String protocol;
		final String responseProtocol;
		/**
		 * CTOR.
		 * @param peerInfo
		 * @param protocol
		 * @param responseProtocol
		 */
		private HandleReplicaInfo(final PeerInfo peerInfo, final String protocol, final String responseProtocol) {
			super();
			this.peerInfo = peerInfo;
			this.protocol = protocol;
			this.responseProtocol = responseProtocol;
		}
		
		/**
		 * Returns byte array representation.
		 * @return
		 * @throws IOException 
		 */
		public byte[] serialize() throws IOException{
				// The stream is closed before the bytes are taken, so everything buffered has been
				// written to bos.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos;
					oos = new ObjectOutputStream(bos);
					oos.writeObject(this);
					oos.close();
				return bos.toByteArray();
		}
		
		/**
		 * Returns instance by deserializing it from the given query.
		 * @param query
		 * @return
		 */
		public static HandleReplicaInfo deserialize(final QueryEvent query){
			// Returns null for a null query or for a stream whose object is not a
			// HandleReplicaInfo. Rejected classes and read errors are thrown as RuntimeException.
			if (query == null) {
				return null;
			}
			try {
				ObjectInputStream ois = new ObjectInputStream(query.getQuery()) {
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Each class named in the stream is loaded and then checked before any
						// object of it is built. Proxy classes are always refused.
						Class<?> c = super.resolveClass(desc);
						if (!isAcceptedClass(c)) {
							throw new InvalidClassException(desc.getName(), "Class is not accepted in replica messages");
						}
						return c;
					}
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Proxy classes are not accepted in replica messages");
					}
				};
				Object obj = ois.readObject();
				ois.close();
				if (!(obj instanceof HandleReplicaInfo)) {
					return null;
				}
				HandleReplicaInfo peerInfo = (HandleReplicaInfo)obj;
				peerInfo.peerInfo.setId(peerInfo.peerInfo.getId());
				return peerInfo;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Checks whether a class may appear in a replica message.
		 * @param c
		 * @return
		 */
		private static boolean isAcceptedClass(Class<?> c) {
			// Arrays are checked by their element type, so a Vector[] needs Vector to be accepted.
			while (c.isArray()) {
				c = c.getComponentType();
			}
			if (c.isPrimitive()) {
				return true;
			}
			String name = c.getName();
			if (name.startsWith("com.belmemex.")) {
				return true;
			}
			// Only classes directly in java.lang, java.util or java.math pass, because the whole
			// package name must match. java.util.Vector passes, while a class in
			// java.util.concurrent does not. Of java.net, only names that start with Inet pass.
			int idx = name.lastIndexOf('.');
			String pkg = idx > 0 ? name.substring(0, idx) : "";
			return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals("java.math")
					|| name.startsWith("java.net.Inet");
		}
	}
	/**
	 * The getters below give the statement strings to other code. Several return inline SQL with
	 * "?" placeholders for the caller to bind.
	 */
	@Override
	public String getSQL_SELECT_RUID() {
		return SQL_SELECT_RUID;
	}
	@Override
	public String getSQL_SELECT_RUID_PEERS() {
		return SQL_SELECT_RUID_PEERS;
	}
	@Override
	public String getSQL_INSERT_ADDR_NOTIFIED() {
		return SQL_INSERT_ADDR_NOTIFIED;
	}
	@Override
	public String getSQL_SELECT_REPLICA_TO_DOWNLOAD() {
		return SQL_SELECT_REPLICA_TO_DOWNLOAD;
	}
	@Override
	public String getSQL_GET_REPLICA() {
		return SQL_GET_REPLICA;
	}
	@Override
	public String getSQL_UPDATE_BITMASK() {
		return SQL_UPDATE_BITMASK;
	}
	@Override
	public String getSQL_UPDATE_BITMASK_FOR_OTHERS_PEERS() {
		return SQL_UPDATE_BITMASK_FOR_OTHERS_PEERS;
	}
	@Override
	public String getSQL_SET_REPLICA_DOWNLOADED() {
		return SQL_SET_REPLICA_DOWNLOADED;
	}
	@Override
	public String getSQL_DELETE_ADDR_FOR_RP() {
		return SQL_DELETE_ADDR_FOR_RP;
	}
	@Override
	public String getSQL_SELECT_PEER_ID() {
		return "SELECT PEER_ID FROM RPEERADDRESS WHERE PEER_CODE = ?";
	}
	@Override
	public String getSQL_GET_ALL_REPLICAS() {
		return SQL_GET_ALL_REPLICAS;
	}
	@Override
	public String getSQL_UPDATE_PIECEXXX() {
		return SQL_UPDATE_PIECEXXX;
	}
	@Override
	public String getSQL_INSERT_ADDRESSEE() {
		return SQL_INSERT_ADDRESSEE;
	}
	@Override
	public String getSQL_SELECT_MAX_REPLICA_VERSION() {
		return SQL_SELECT_MAX_REPLICA_VERSION;
	}
	@Override
	public String getSQL_UPDATE_PEER_VERSION() {
		return "UPDATE RPEERADDRESS SET LAST_REPLICA_VERSION=? WHERE PEER_CODE=?";
	}
	@Override
	public String getSQL_SELECT_PEER_VERSION() {
		return "SELECT LAST_REPLICA_VERSION FROM RPEERADDRESS WHERE PEER_CODE=?";
	}
	@Override
	public String getSQL_SELECT_REPLICAS_FOR_VERSION() {
		return SQL_SELECT_REPLICAS_FOR_VERSION;
	}
	@Override
	public String getSQL_SELECT_CHECK_REPLICAS_EXIST() {
		return SQL_SELECT_CHECK_REPLICAS_EXIST;
	}
	public synchronized long getOutReplicaSize(){
		// Starts at 0, so a failed query returns 0 rather than -1.
		Object result = new Long(0);
		try {
			TransactionService transactionService = SystemRegistry.getTransactionService();
			Map params = new HashMap();
			result = transactionService.execute(params, new TransactionHandler(){
				public Object doTransaction(Map params, TransactionDbExecutor dbExecutor) throws Exception {
					// Sums the sizes with SQL_OUT_REPLICA_SIZE. A replica counts once for each
					// link still NNOTIFIED or NOTIFYING.
					PreparedStatement ps = dbExecutor.prepareStatement(SQL_OUT_REPLICA_SIZE);
					long size = 0;
					ResultSet rs = dbExecutor.executeQuery(ps);
					if(rs.next()){
						size += rs.getLong(1);
					}
					dbExecutor.closeResultSet(rs);
					return new Long(size);
				}
			}, service.getSourceName());
		}catch(Exception e){
			log.error("getReplicasSize", e);
		}
		return ((Long)result).longValue();
	}
	
	/**
	 * Gives SQL_SELECT_RUID2 to callers, whose one parameter is the peer code.
	 */
	public String getSQL_SELECT_RUID2() {
		return SQL_SELECT_RUID2;
	}

}
