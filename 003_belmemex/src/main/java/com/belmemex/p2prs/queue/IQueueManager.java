/*
 * Declares the contract for a queue of replicas, which is also an event manager and a query
 * handler through its two super-interfaces. It holds the upper-cased table and column names for
 * RQUEUE and RADDRESSEE, plus SQL built from them that joins RPEERADDRESS to link queue rows to
 * peers. The statements use JDBC ? placeholders, so callers bind values in the order each comment
 * gives. Two of the statements end open and must be completed by the caller. The only shared state
 * is synchoToAvoidDeadLock, a single String made with new String, so it is a distinct object
 * rather than the interned literal.
 */
package com.belmemex.p2prs.queue;

import com.belmemex.p2prs.dispatch.IEventManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryResponse;

import java.util.Collection;
import java.util.List;

/**
 * Interface of the Queue Manager
 */
public interface IQueueManager extends IEventManager, IQueryHandler {
	// -----------------------------------------------------------------
	// Common constants
	
	/** RQUEUE table name */
	public static final String QUEUE_TABLE_NAME = "RQueue".toUpperCase();
	
	/** RADDRESSEE table name */
	public static final String ADDRESSEE_TABLE_NAME = "RAddressee".toUpperCase();
	
	/** STATUS field name */
	public static final String STATUS = "status".toUpperCase();
	
	/**
	 * Each name is upper-cased when the interface loads, so RP_SEQ holds RP_SEQ and the SQL below
	 * uses upper-case identifiers.
	 */
	public static final String RP_SEQ = "rp_seq".toUpperCase(); // SEQUENCE

	public static final String RP_CODE = "rp_code".toUpperCase();

	public static final String BITMASK = "BITMASK";

	public static final String RP_RUID = "rp_ruid".toUpperCase();

	public static final String RP_TMST = "rp_tmst".toUpperCase();

	/**
	 * The constant is named RP_CRC but holds the column name RP_CRC4.
	 */
	public static final String RP_CRC = "rp_crc4".toUpperCase();

	public static final String RP_TYPE = "rp_type".toUpperCase();

	public static final String RP_SIZE = "rp_size".toUpperCase();

	public static final String RP_ZIPE = "rp_zipe".toUpperCase();

	public static final String RP_PRIO = "rp_prio".toUpperCase();

	public static final String RP_DLST = "rp_dlst".toUpperCase();

	public static final String RP_MAKER = "rp_maker".toUpperCase();

	public static final String RP_OUTIN = "rp_outin".toUpperCase();

	public static final String RP_STATE = "rp_state".toUpperCase();

	public static final String RP_MULTI = "rp_multi".toUpperCase();
	
	/**
	 * These three names are written in upper case directly rather than through toUpperCase().
	 */
	public static final String RP_PIECENBR = "RP_PIECENBR"; 
	
	public static final String RP_PIECESIZE = "RP_PIECESIZE"; 
	
	public static final String RP_VERSION = "RP_VERSION"; 
	


	// -----------------------------------------------------------------
	// SQL constants



	public static final String SQL_UPDATE_RUID_DLST = "UPDATE "
		+ IQueueManager.QUEUE_TABLE_NAME + " SET " + IQueueManager.RP_DLST
		+ " = '1' WHERE (" + IQueueManager.RP_CODE + " = ?)";

	/**
	 * Takes three parameters in order: maker code, peer code and lowest RP_RUID. Because PEER_CODE
	 * is fixed by a parameter, each matching queue row with RP_MULTI '1' yields exactly one
	 * addressee row pairing its RP_CODE with that peer.
	 */
	public static final String SQL_INSERT_DEFINED_RPS = "INSERT INTO "
		+ IQueueManager.ADDRESSEE_TABLE_NAME + "(" + IQueueManager.RP_CODE + ","
		+ "PEER_CODE" + ")" + " SELECT " + IQueueManager.RP_CODE + ","
		+ "PEER_CODE" + " FROM " + IQueueManager.QUEUE_TABLE_NAME + ","
		+ "RPEERADDRESS" + " WHERE (" + IQueueManager.RP_MAKER
		+ " = ?) AND (" + "PEER_CODE" + " = ?) AND (" + IQueueManager.RP_RUID + " >= ?) AND "
		+ "(" + IQueueManager.RP_MULTI + " = '1')";

	/**
	 * Returns eight columns in the listed order for rows whose maker is not the bound peer, whose
	 * RP_DLST is '0' and whose maker row in RPEERADDRESS has ALIVE '1'. Rows are sorted by
	 * priority, highest first, and then by RP_RUID ascending.
	 */
	public static final String SQL_SELECT_ACTIVE_INRUID = "SELECT "
		+ IQueueManager.RP_RUID + "," + IQueueManager.RP_CRC + ","
		+ IQueueManager.RP_MAKER + "," + IQueueManager.RP_SIZE + ","
		+ IQueueManager.RP_ZIPE + "," + IQueueManager.RP_PRIO + ","
		+ IQueueManager.RP_MULTI + "," + IQueueManager.RP_TYPE + " FROM "
		+ IQueueManager.QUEUE_TABLE_NAME.toUpperCase() + " INNER JOIN "
		+ "RPEERADDRESS" + " ON " + IQueueManager.RP_MAKER + " = "
		+ "PEER_CODE" + " WHERE (" + IQueueManager.RP_MAKER + " <> ?) AND ("
		+ IQueueManager.RP_DLST + " = '0') AND (" + "ALIVE" + " = '1')"

		+ " ORDER BY " + IQueueManager.RP_PRIO + " DESC,"
		+ IQueueManager.RP_RUID;

	/**
	 * Uses the same filter as SQL_SELECT_ACTIVE_INRUID, but sorts by RP_MAKER first, so each
	 * maker's rows come together, ordered by priority within the group.
	 */
	public static final String SQL_SELECT_ACTIVE_INRUID_MZ = "SELECT "
		+ IQueueManager.RP_RUID + "," + IQueueManager.RP_CRC + ","
		+ IQueueManager.RP_MAKER + "," + IQueueManager.RP_SIZE + ","
		+ IQueueManager.RP_ZIPE + "," + IQueueManager.RP_PRIO + ","
		+ IQueueManager.RP_MULTI + "," + IQueueManager.RP_TYPE + " FROM "
		+ IQueueManager.QUEUE_TABLE_NAME.toUpperCase() + " INNER JOIN "
		+ "RPEERADDRESS" + " ON " + IQueueManager.RP_MAKER + " = "
		+ "PEER_CODE" + " WHERE (" + IQueueManager.RP_MAKER + " <> ?) AND ("
		+ IQueueManager.RP_DLST + " = '0') AND (" + "ALIVE" + " = '1')"

		+ " ORDER BY " + IQueueManager.RP_MAKER + "," + IQueueManager.RP_PRIO
		+ " DESC," + IQueueManager.RP_RUID;

	/**
	 * Uses the same filter as SQL_SELECT_ACTIVE_INRUID and adds the timestamp, the piece number
	 * and size, and the maker's PEER_ID. Ties in priority are broken by RP_TMST ascending instead
	 * of by RUID.
	 */
	public static final String SQL_SELECT_REPLICA_TO_DOWNLOAD = "SELECT "
		+ IQueueManager.RP_RUID + "," 
		+ IQueueManager.RP_CRC + "," 
		+ IQueueManager.RP_MAKER + "," 
		+ IQueueManager.RP_SIZE + "," 
		+ IQueueManager.RP_ZIPE + "," 
		+ IQueueManager.RP_PRIO + "," 
		+ IQueueManager.RP_MULTI + "," 
		+ IQueueManager.RP_TYPE + ","
		+ IQueueManager.RP_TMST + "," 
		+ RP_PIECENBR + ", " 
		+ RP_PIECESIZE + ", "
		+ "PEER_ID" + " FROM "
		+ IQueueManager.QUEUE_TABLE_NAME.toUpperCase() + " INNER JOIN "
		+ "RPEERADDRESS" + " ON " + IQueueManager.RP_MAKER + " = "
		+ "PEER_CODE" + " WHERE (" + IQueueManager.RP_MAKER + " <> ?) AND ("
		+ IQueueManager.RP_DLST + " = '0') AND (" + "ALIVE" + " = '1')"

		+ " ORDER BY " + IQueueManager.RP_PRIO + " DESC,"
		+ IQueueManager.RP_TMST; 

	/**
	 * The first parameter is the new RP_STATE and the second is the RP_CODE of the row to change.
	 */
	public static final String SQL_UPDATE_RUID_STATE = "UPDATE "
		+ IQueueManager.QUEUE_TABLE_NAME + " SET " + IQueueManager.RP_STATE
		+ " = ? WHERE (" + IQueueManager.RP_CODE + " = ?)";

	/**
	 * The statement ends with an open "AND (", so the caller must append a condition and a closing
	 * parenthesis before running it.
	 */
	public static final String SQL_SELECT_ACTIVE_INRUID2 = "SELECT "
		+ IQueueManager.RP_RUID + "," + IQueueManager.RP_CRC + ","
		+ IQueueManager.RP_MAKER + "," 
		+ IQueueManager.RP_TYPE + ","
		+ IQueueManager.RP_SIZE + "," 
		+ IQueueManager.RP_ZIPE + "," 
		+ IQueueManager.RP_PRIO + ","
		+ IQueueManager.RP_DLST + "," 
		+ IQueueManager.RP_MULTI + " FROM "
		+ IQueueManager.QUEUE_TABLE_NAME
		+ " WHERE (" 
		+ IQueueManager.RP_STATE + " = '1') AND (" 
		+ IQueueManager.RP_DLST + "='1') AND (";
	
	public static final String SQL_SELECT_PEER_ID = 
		"SELECT PEER_ID FROM RPEERADDRESS WHERE PEER_CODE = ?";
	
	/**
	 * Takes no parameters and yields one row; the SQL MAX over an empty table gives NULL.
	 */
	public static final String SQL_SELECT_MAX_REPLICA_VERSION =  
		"SELECT max(RP_VERSION)FROM " + QUEUE_TABLE_NAME;
	
	/**
	 * The first parameter is the version to store and the second is the peer code.
	 */
	public static final String SQL_UPDATE_PEER_VERSION = 
		"UPDATE RPEERADDRESS SET LAST_REPLICA_VERSION=? WHERE PEER_CODE=?";
	
	public static final String SQL_SELECT_PEER_VERSION = 
		"SELECT LAST_REPLICA_VERSION FROM RPEERADDRESS WHERE PEER_CODE=?";
	
	/**
	 * Takes two parameters: a version threshold and an addressee peer code. For each queue row
	 * newer than the threshold that is addressed to that peer, it returns the maker's PEER_ID, the
	 * RUID and the addressee STATUS. Rows where the addressee is also the maker are excluded. The
	 * "+ 0" makes the PEER_CODE comparison a numeric expression, and results come oldest version
	 * first.
	 */
	public static final String SQL_SELECT_REPLICAS_FOR_VERSION = 
		"select A.PEER_ID, Q." + IQueueManager.RP_RUID + ", L."
		+ STATUS + " from " 
		+ QUEUE_TABLE_NAME + " Q , " 
		+ ADDRESSEE_TABLE_NAME + " L, " 
		+ "RPEERADDRESS" + " A" 
		+ " where Q." + RP_VERSION + " > ?" 
		+ " and L."	+ RP_CODE + " = Q." + RP_CODE 
		+ " and Q." + RP_MAKER + " = A." + "PEER_CODE" 
		+ " and L." + "PEER_CODE" + " + 0 = ?" 
		+ " and Q." + RP_MAKER + "  <> L." + "PEER_CODE" 
		+ " order by " + "Q." + RP_VERSION + " ASC";
	
	/**
	 * The statement ends after IN, so the caller appends a parenthesised RUID list, for example
	 * (5,9), after binding the maker code.
	 */
	public static final String SQL_SELECT_CHECK_REPLICAS_EXIST = "SELECT " 
		+ RP_RUID + " FROM " + QUEUE_TABLE_NAME + " WHERE " + RP_MAKER	
		+ " = ? AND " + RP_RUID + " IN ";
	
	// -----------------------------------------------------------------
	// Members
	
	public final String synchoToAvoidDeadLock = new String("QArea");
	
	// -----------------------------------------------------------------
	// Methods
	
	public int removeTransferredReplicas() throws Exception;

	/** The method returns true if the replica is assigned to a peer (the peer must be the owner process or a source of the replica)
	 * @param ruid
	 * @param peerCode
	 * @return
	 */
	public boolean isReplicaAssignedToPeer( long ruid, long peerCode );

	/** Maintenance of the queue
	 */
	public void maintain();

	/** Force reloading of a replica into the queue
	 * @param replica
	 */
	public void forceReloadReplica(ReplicaInfo replica) throws Exception;

	public void deleteReplica(ReplicaInfo replica) throws Exception;

	/**
	 * addresses is a raw Collection, so its element type is set by implementations, not by this
	 * interface.
	 */
	public void insertOutboundReplica(Collection addresses, ReplicaInfo replica) throws Exception;

	public int insertInboundReplica(ReplicaInfo replica);
	
	public int insertInboundReplicaFMA(ReplicaInfo replica);
	
	public int deleteAddressee(PeerInfo peer) throws Exception;

	/**
	 * This overload identifies the peer by its numeric code rather than by a PeerInfo.
	 */
	public int deleteAddressee(ReplicaInfo replica, long peer) throws Exception;

	public int deleteInboundInfo(PeerInfo peer) throws Exception;
	
	public ReplicaInfo selectReplica(long replicaUID);
	
	public boolean existsReplicas(boolean outbound);
	
	public int getReplicasCount(boolean outbound, boolean acive);
	
	public int getActiveReplicasCount(PeerInfo peer);

	/** Return the replicas size for one peer or for all Inbound or outbound peers (when peer = null)
	 * @param outbound
	 * @param peer
	 * @return
	 */
	public long getReplicasSize(boolean outbound, PeerInfo peer);

	/**
	 * This extends getReplicasSize(boolean, PeerInfo) with a type filter and an allReplicas
	 * switch.
	 */
	public long getReplicasSize(boolean outbound, String type, PeerInfo peer, boolean allReplicas);

	public List getReplicasList(boolean outbound, String type, PeerInfo peer);

	/** Get the queue tuning
	 * @return
	 */
	public QueueTuner getTuner();

	public void handle();

	/** Reset the state of the replicas of the specified peer
	 * @param peer
	 * @return
	 */
	public int resetReplicasState(PeerInfo peer);
	
	/** Force to start the replication cycle
	 */
	public void updateClient();
	
	public void processResponse( PeerInfo peer, MessagingProtocol message, String queueCommand );
	
	public QueryResponse getControlChannelClient();
	
	/**
	 * Each getter returns SQL text chosen by the implementation. Some share names with constants
	 * above, such as SQL_SELECT_PEER_ID, but the interface does not bind a getter to its constant.
	 */
	public String getSQL_SELECT_RUID();
	public String getSQL_SELECT_RUID_PEERS();
	public String getSQL_INSERT_ADDR_NOTIFIED();
	public String getSQL_SELECT_REPLICA_TO_DOWNLOAD();
	public String getSQL_GET_REPLICA();
	public String getSQL_UPDATE_BITMASK();
	public String getSQL_UPDATE_BITMASK_FOR_OTHERS_PEERS();
	public String getSQL_SET_REPLICA_DOWNLOADED();
	public String getSQL_DELETE_ADDR_FOR_RP();
	public String getSQL_SELECT_PEER_ID();
	public String getSQL_GET_ALL_REPLICAS();
	public String getSQL_UPDATE_PIECEXXX();
	public String getSQL_INSERT_ADDRESSEE();
	public String getSQL_SELECT_MAX_REPLICA_VERSION();
	public String getSQL_UPDATE_PEER_VERSION();
	public String getSQL_SELECT_PEER_VERSION();
	public String getSQL_SELECT_REPLICAS_FOR_VERSION();
	public String getSQL_SELECT_CHECK_REPLICAS_EXIST();
	
	public long getOutReplicaSize();
	
	public String getSQL_SELECT_RUID2();
}
