/*
 * Reads and writes the replication queue tables for the peer-to-peer replication service. It
 * covers which replicas go to which peers, which replicas to download, each holder's piece mask,
 * and per-peer replica version numbers. Each public method packs its arguments into a map and
 * hands the map, with an anonymous TransactionHandler, to the registry's TransactionService under
 * the replication service's source name; doTransaction unpacks them again and takes its SQL text
 * from the queue manager. Results come back either as the handler's return value or through a list
 * or set created before the call and shared through the map. Holder rows are keyed by a replica's
 * hash() together with a peer's code.
 */
package com.belmemex.p2prs.bo;

import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.transaction.TransactionDbExecutor;
import com.belmemex.core.transaction.TransactionException;
import com.belmemex.core.transaction.TransactionHandler;
import com.belmemex.core.transaction.TransactionService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.BitMask;
import com.belmemex.p2prs.replica.ReplicaHolder;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton gateway: the collaborators are static, and the one instance holds only the cached
 * version counter.
 */
public class BOReplicationService {
	/**
	 * Set once by create and read by every transaction handler below; null until create runs.
	 */
	private static IReplicationService replicationService;

	private static IQueueManager queueManager;

	private static BOReplicationService instance;

	/**
	 * Cache for getMaxReplicaVersion: -1 means not yet loaded from the database; once loaded it is
	 * at least 1 and holds the last version handed out.
	 */
	private long maxReplicaVersion = -1;

	private BOReplicationService() {
	}

	/**
	 * The first call wins: later calls return at once and keep the earlier service and queue
	 * manager, even when given different ones.
	 */
	public static void create(IReplicationService r, IQueueManager qm) {
		if (instance != null)
			return;
		replicationService = r;
		queueManager = qm;
		instance = new BOReplicationService();

	}

	/**
	 * Returns null until create has been called.
	 */
	public static BOReplicationService getInstance() {
		return instance;
	}

	/**
	 * Retire toutes les peer destinatrices d'un replica
	 * @param replica
	 * @return
	 * @throws TransactionException
	 */
	public List<PeerInfo> getReplicaPeer(final ReplicaInfo replica)
	throws TransactionException {
		// Filled inside the handler through the map, so the list returned below holds the query
		// rows; the handler's Boolean result is not used.
		final List<PeerInfo> peerList = new LinkedList<PeerInfo>();
		Map paramMap = new HashMap();
		TransactionService ts = SystemRegistry.getTransactionService();
		paramMap.put("replicaInfo", replica);
		paramMap.put("peerList", peerList);

		Boolean foundInternal = (Boolean) ts.execute(paramMap,
				new TransactionHandler() {

			public Object doTransaction(Map params,
					TransactionDbExecutor executor) throws Exception {
				ResultSet rset = null;
				PreparedStatement ps = null;
				ReplicaInfo replica = null;
				List<PeerInfo> peerList = null;

				replica = (ReplicaInfo) params.get("replicaInfo");
				peerList = (List<PeerInfo>) params.get("peerList");

				ps = executor.prepareStatement(queueManager
						.getSQL_SELECT_RUID_PEERS());
				// Peers are selected by the replica's hash(), the same key the insert, bitmask and
				// delete statements below use for holder rows.
				ps.setLong(1, replica.hash());
				rset = executor.executeQuery(ps);
				while (rset.next()) {
					// Each PeerInfo is built from the PEER_ID string alone, with no peer-manager
					// lookup.
					peerList.add(new PeerInfo(rset.getString("PEER_ID")));
				}
				executor.closeResultSet(rset);

				return new Boolean(true);
			}

		}, replicationService.getSourceName());
		return peerList;
	}

	/**
	 * Rcupre les rplicas  transfrer au peer donn, avec leurs
	 * destinataires. La lecture s'arrte ds que la taille cumule atteint
	 * 100 Ko.
	 * @param peerCreator
	 * @param peerInfo
	 * @return
	 * @throws TransactionException
	 */
	public List<ReplicaInfo> getReplicaToSend(final PeerInfo peerCreator, final PeerInfo peerInfo)
	throws TransactionException {
		final List<ReplicaInfo> replicaList = new LinkedList<ReplicaInfo>();
		Map paramMap = new HashMap();
		TransactionService ts = SystemRegistry.getTransactionService();
		paramMap.put("peerInfo", peerInfo);
		paramMap.put("replicaList", replicaList);
		paramMap.put("queueManager", queueManager);
		paramMap.put("peerCreator", peerCreator);

		Boolean foundInternal = (Boolean) ts.execute(paramMap,
				new TransactionHandler() {

			public Object doTransaction(Map params,
					TransactionDbExecutor executor) throws Exception {
				ResultSet rset = null;
				PreparedStatement ps = null;
				PreparedStatement psPeer = null;
				PeerInfo peerInfo = null;
				PeerInfo peerInfoCreator = null;
				ReplicaInfo replica = null;
				List<ReplicaInfo> replicaList = null;
				IQueueManager queueManager = null;

				peerInfo = (PeerInfo) params.get("peerInfo");
				peerInfoCreator = (PeerInfo) params.get("peerCreator");
				replicaList = (List<ReplicaInfo>) params.get("replicaList");
				queueManager = (IQueueManager) params.get("queueManager");

				// Selects queued replicas for the target peer's code; each replica built from a
				// row gets peerCreator as its owner, not a value read from the row.
				ps = executor.prepareStatement(queueManager.getSQL_SELECT_RUID());
				ps.setLong(1, peerInfo.getCode());
				rset = executor.executeQuery(ps);
				long aggregSize = 0;
				while (rset.next()) {
					replica = ReplicaInfo.valueOf(peerInfoCreator);
					replica.setRuid(rset.getLong(IQueueManager.RP_RUID));
					replica.setCrc(rset.getLong(IQueueManager.RP_CRC));
					replica.setType(rset.getString(IQueueManager.RP_TYPE));
					replica.setSize(rset.getLong(IQueueManager.RP_SIZE));
					// The compressed flag is true only when the column, with spaces removed,
					// equals "1"; any other value gives false.
					String sZipe = rset.getString(IQueueManager.RP_ZIPE)
					.replaceAll(" ", "");
					if (sZipe != null && sZipe.equals("1"))
						replica.setZipe(true);
					else
						replica.setZipe(false);
					replica.setPrio(rset.getInt(IQueueManager.RP_PRIO));
					replica.setMulti(false);
					// Piece count and size use literal column names, not IQueueManager constants,
					// so the SQL must return RP_PIECENBR and RP_PIECESIZE.
					replica.setPieceNbr(rset.getInt("RP_PIECENBR"));
					replica.setPieceSize(rset.getInt("RP_PIECESIZE"));
					
					// find all peer associated to the replica
					psPeer = executor.prepareStatement(queueManager.getSQL_SELECT_RUID_PEERS());
					psPeer.setLong(1, replica.hash());
					ResultSet rsetPeer = executor.executeQuery(psPeer);
					while (rsetPeer.next()) {
						PeerInfo pi = new PeerInfo(rsetPeer.getString("PEER_ID"));
						replica.addHolder(pi, new ReplicaHolder(replica, pi, new BitMask()));
					}
					executor.closeResultSet(rsetPeer);

					replicaList.add(replica);
					// Budget: every replica counts 300 units, and real-time priority ones also add
					// their size. With no priority replicas, 341 rows give 102300, under 102400,
					// and the 342nd gives 102600, so 342 replicas are returned; the row that
					// crosses the limit is kept before the break.
					aggregSize = aggregSize + 300;
					if (replica.isRtPrio())
						aggregSize += replica.getSize();

					if (aggregSize >= 100 * 1024)
						break;
				}
				executor.closeResultSet(rset);

				return new Boolean(true);
			}

		}, replicationService.getSourceName());
		return replicaList;
	}
	/**
	 * Variant of getReplicaToSend that reads replicas and their holders from one query instead of
	 * one holder query per replica. Rows of one replica must come consecutively, because a new
	 * ReplicaInfo starts whenever RP_CODE differs from the previous row; a replica whose rows are
	 * split apart appears twice in the list.
	 */
	public List<ReplicaInfo> getReplicaToSend2(final PeerInfo peerCreator,
			final PeerInfo peerInfo) throws TransactionException {
		final List<ReplicaInfo> replicaList = new LinkedList<ReplicaInfo>();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		TransactionService ts = SystemRegistry.getTransactionService();
		paramMap.put("peerInfo", peerInfo);
		paramMap.put("replicaList", replicaList);
		paramMap.put("queueManager", queueManager);
		paramMap.put("peerCreator", peerCreator);

		Boolean foundInternal = (Boolean) ts.execute(paramMap,
				new TransactionHandler() {

					public Object doTransaction(Map params,
							TransactionDbExecutor executor) throws Exception {
						ResultSet rset = null;
						PreparedStatement ps = null;

						PeerInfo peerInfo = (PeerInfo) params.get("peerInfo");
						PeerInfo peerInfoCreator = (PeerInfo) params
								.get("peerCreator");
						List<ReplicaInfo> replicaList = (List<ReplicaInfo>) params
								.get("replicaList");

						IQueueManager qm = (IQueueManager) params
								.get("queueManager");

						ps = executor.prepareStatement(qm.getSQL_SELECT_RUID2());
						ps.setLong(1, peerInfo.getCode());
						rset = executor.executeQuery(ps);
						long aggregSize = 0;
						ReplicaInfo replica = null;
						// -1 marks that no row has been read yet, so the first row always starts a
						// replica.
						long lastRuid = -1;
						while (rset.next()) {
							if ((lastRuid == -1)
									|| (lastRuid != rset
											.getLong(IQueueManager.RP_CODE))) {
								replica = ReplicaInfo.valueOf(peerInfoCreator);
								replicaList.add(replica);
								// on se rappelle le code ruid prc.
								lastRuid = rset.getLong(IQueueManager.RP_CODE);
							}

							// These setters run on every row of a group, so the replica keeps its
							// last row's values; only addHolder accumulates.
							replica.setRuid(rset.getLong(IQueueManager.RP_RUID));
							replica.setCrc(rset.getLong(IQueueManager.RP_CRC));
							replica.setType(rset.getString(IQueueManager.RP_TYPE));
							replica.setSize(rset.getLong(IQueueManager.RP_SIZE));
							String sZipe = rset.getString(IQueueManager.RP_ZIPE)
									.replaceAll(" ", "");
							if (sZipe != null && sZipe.equals("1"))
								replica.setZipe(true);
							else
								replica.setZipe(false);
							replica.setPrio(rset.getInt(IQueueManager.RP_PRIO));
							replica.setMulti(false);
							replica.setPieceNbr(rset.getInt("RP_PIECENBR"));
							replica.setPieceSize(rset.getInt("RP_PIECESIZE"));
							PeerInfo pi = new PeerInfo(rset.getString("PEER_ID"));
							replica.addHolder(pi, new ReplicaHolder(replica, pi, new BitMask()));

							// Unlike getReplicaToSend, the full size is added on every row, so a
							// replica counts once per holder row: a 60000-byte replica with two
							// holders adds 120000 and ends the read after its second row.
							aggregSize += replica.getSize();

							// Breaking inside a group leaves the last replica with only the
							// holders read so far.
							if (aggregSize >= 100 * 1024)
								break;
						}
						executor.closeResultSet(rset);

						return new Boolean(true);
					}

				}, replicationService.getSourceName());
		return replicaList;
	}
	/**
	 * Enregistre, pour chaque dtenteur du rplica, que ce peer a t
	 * notifi.
	 * 
	 * @param replica
	 * @return
	 */
	public int insertAddresseeNotified(final ReplicaInfo replica) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		TransactionService ts = SystemRegistry.getTransactionService();
		paramMap.put("replica", replica);

		Integer updRes = (Integer) ts.execute(paramMap,
				new TransactionHandler() {

			public Object doTransaction(Map params,
					TransactionDbExecutor executor) throws Exception {
				PreparedStatement ps = null;
				int updateRes = 0;
				ReplicaInfo replica = (ReplicaInfo) params.get("replica");
				ps = executor.prepareStatement(queueManager
						.getSQL_INSERT_ADDR_NOTIFIED());
				// One insert per holder, all through the same prepared statement with its two
				// parameters reset on each pass.
				Set<PeerInfo> keys = replica.getReplicaHolderList().keySet();
				Iterator<PeerInfo> iter = keys.iterator();
				while (iter.hasNext()) {
					PeerInfo peer = iter.next();
					ps.setLong(1, replica.hash());
					ps.setLong(2, peer.getCode());
					updateRes = executor.executeUpdate(ps);
				}

				// Only the count from the last executeUpdate is returned, and 0 when the replica
				// has no holders, so the value is not a total.
				return new Integer(updateRes);
			}

		}, replicationService.getSourceName());
		return updRes.intValue();
	}

	public Set<ReplicaInfo> getReplicaToDownload() throws Exception {
		// The handler returns this same set, so replicaList below and replicaToDownload are one
		// object.
		final Set<ReplicaInfo> replicaToDownload = new HashSet<ReplicaInfo>();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("replicaToDownload", replicaToDownload);
		Set<ReplicaInfo> replicaList = (Set<ReplicaInfo>) SystemRegistry
				.getTransactionService().execute(paramMap,
						new TransactionHandler() {
							public Object doTransaction(Map params,
									TransactionDbExecutor executor)
									throws Exception {
								Set<ReplicaInfo> replicaToDownload = (Set<ReplicaInfo>) params
								.get("replicaToDownload");
								PreparedStatement ps = null;
								ps = executor
								.prepareStatement(queueManager
										.getSQL_SELECT_REPLICA_TO_DOWNLOAD());
								// Prints the SQL text to standard output on every call.
								System.out.println(queueManager
										.getSQL_SELECT_REPLICA_TO_DOWNLOAD());
								// Bound with the local peer's code from the peer manager.
								ps
								.setLong(1, replicationService
										.getPeerManager().getMyCode());
								ResultSet rst = null;
								try {
									// Runs through the statement directly rather than
									// executor.executeQuery; the finally block still passes the
									// result set to the executor to close.
									rst = ps.executeQuery();
									while (rst.next()) {
										long rpMaker = -1;
										long ruid = -1;
										long crc = -1;
										long size = 0;
										boolean isZipe = false;
										String type = null;
										long tmst = 0;
										ReplicaInfo info = null;
										ruid = rst.getLong(IQueueManager.RP_RUID);
										crc = rst.getLong(IQueueManager.RP_CRC);
										size = rst.getLong(IQueueManager.RP_SIZE);

										int pieceNbr = 0, pieceSize = 0;
										// Never read from the row: every replica read here is
										// marked non-multi, and priority is not read at all, so it
										// stays as ReplicaInfo.valueOf left it.
										boolean isMulti = false;
										rpMaker = rst.getLong(IQueueManager.RP_MAKER);
										isZipe = rst
										.getString(IQueueManager.RP_ZIPE)
										.replaceAll(" ", "").equals("1");
										type = rst.getString(IQueueManager.RP_TYPE);
										pieceNbr = rst
										.getInt("RP_PIECENBR");
										pieceSize = rst
										.getInt("RP_PIECESIZE");
										tmst = rst.getLong(IQueueManager.RP_TMST);

										String peerId = rst
										.getString("PEER_ID");
										// The replica's owner is the peer named in this row's
										// PEER_ID; its hash() then keys the holder query below.
										PeerInfo peer = new PeerInfo(peerId);
										info = ReplicaInfo.valueOf(peer);
										info.setRuid(ruid).setSize(size)
										.setCrc(crc);
										info.setZipe(isZipe).setMulti(isMulti)
										.setType(type);
										info.setTimeStamp(tmst);

										info.setPieceNbr(pieceNbr);
										info.setPieceSize(pieceSize);

										// Maintenant, on construit les dtenteurs du replica
										PreparedStatement pstmtPeer = null;
										ResultSet rsetPeer = null;
										pstmtPeer = executor
										.prepareStatement(queueManager
												.getSQL_SELECT_RUID_PEERS());
										pstmtPeer.setLong(1, info.hash());
										rsetPeer = executor
										.executeQuery(pstmtPeer);
										while (rsetPeer.next()) {
											peerId = rsetPeer
											.getString("PEER_ID");
											PeerInfo rpHolder = new PeerInfo(
													peerId);
											// Unlike the send path, holders here carry their
											// stored mask, parsed from the text that
											// saveReplicaBitMask writes via toString.
											String maskStr = rsetPeer.getString("BITMASK");
											BitMask bm = BitMask.fromString(maskStr);
											ReplicaHolder rph = new ReplicaHolder(
													info, rpHolder, bm);
											info.addHolder(rpHolder, rph);
										}
										executor.closeResultSet(rsetPeer);
										// Maintenant, on ajoute ce replica  la
										// liste
										replicaToDownload.add(info);
									}
								} catch (Exception e) {
									throw e;
								} finally {
									executor.closeResultSet(rst);
								}
								return replicaToDownload;
							}
						}, replicationService.getSourceName());
		return replicaList;
	}
	
	public void saveReplicaBitMask(final ReplicaHolder rh) {
		TransactionService ts = SystemRegistry.getTransactionService();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("rh", rh);
		Integer updRes = (Integer) ts.execute(paramMap, new TransactionHandler() {
			public Object doTransaction(Map params, TransactionDbExecutor executor) throws Exception {
				ReplicaHolder rh = (ReplicaHolder) params.get("rh");
				int updRes = 0;

				// Stores the mask as text, matched on the replica's hash() and the holder's code;
				// the update count is not returned to the caller.
				PreparedStatement ps = executor.prepareStatement(queueManager.getSQL_UPDATE_BITMASK());
				ps.setString(1, rh.getBitMask().toString());
				ps.setLong(2, rh.getReplicaInfo().hash());
				ps.setLong(3, rh.getPeerInfo().getCode());
				updRes = executor.executeUpdate(ps);
				return new Integer(updRes);
			}
		}, replicationService.getSourceName());

	}

	/**
	 * Marque le replica comme tlcharg.
	 * 
	 * @param ri
	 */
	public void setReplicaDownloaded(final ReplicaInfo ri) {
		TransactionService ts = SystemRegistry.getTransactionService();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("ri", ri);

		Integer updRes = (Integer) ts.execute(paramMap,
				new TransactionHandler() {

			public Object doTransaction(Map params,
					TransactionDbExecutor executor) throws Exception {
				ReplicaInfo ri = (ReplicaInfo) params.get("ri");
				int updRes = 0;
				// Matches on the replica's hash() alone, so the flag applies to the replica as a
				// whole rather than to one holder.
				PreparedStatement ps = executor.prepareStatement(queueManager
						.getSQL_SET_REPLICA_DOWNLOADED());
				ps.setLong(1, ri.hash());
				updRes = executor.executeUpdate(ps);
				return new Integer(updRes);
			}

		}, replicationService.getSourceName());

	}

	public BitMask getMyBitMask(ReplicaInfo repli) {
		return null;
	}

	public static void setPeerHavePiece(PeerInfo peerInfo, int pieceNumber) {
	}

	public ReplicaInfo getReplicaByPeerInfo(final PeerInfo peerInfo,
			final long ruid) {
		ReplicaInfo retValue = null;
		Map paramMap = new HashMap();
		TransactionService ts = SystemRegistry.getTransactionService();
		// A null peer returns null before any transaction runs; getReplicaById relies on this for
		// unknown peer ids.
		if (peerInfo == null)
			return null;
		paramMap.put("peerInfo", peerInfo);
		paramMap.put("ruid", new Long(ruid));
		retValue = (ReplicaInfo) ts.execute(paramMap, new TransactionHandler() {

			public Object doTransaction(Map params,
					TransactionDbExecutor executor) throws Exception {
				ResultSet rset = null;
				PreparedStatement ps = null;
				PeerInfo peerInfo = null;
				ReplicaInfo replica = null;
				long ruid = -1;

				peerInfo = (PeerInfo) params.get("peerInfo");
				ruid = ((Long) params.get("ruid")).longValue();

				// Owner and ruid are set first so that hash() yields the key to look up; the row's
				// RP_RUID then overwrites the ruid.
				replica = ReplicaInfo.valueOf(peerInfo);
				replica.setRuid(ruid);

				ps = executor.prepareStatement(queueManager.getSQL_GET_REPLICA());
				ps.setLong(1, replica.hash());
				rset = executor.executeQuery(ps);
				// Only the first row is read; with none, the handler returns null and so does the
				// method.
				if (rset.next()) {
					replica.setRuid(rset.getLong(IQueueManager.RP_RUID));
					replica.setCrc(rset.getLong(IQueueManager.RP_CRC));
					replica.setType(rset.getString(IQueueManager.RP_TYPE));
					replica.setSize(rset.getLong(IQueueManager.RP_SIZE));
					String sZipe = rset.getString(IQueueManager.RP_ZIPE)
					.replaceAll(" ", "");
					if (sZipe != null && sZipe.equals("1"))
						replica.setZipe(true);
					else
						replica.setZipe(false);
					replica.setPrio(rset.getInt(IQueueManager.RP_PRIO));
					replica.setMulti(false);
					replica.setPieceNbr(rset.getInt("RP_PIECENBR"));
					replica.setPieceSize(rset.getInt("RP_PIECESIZE"));
					// The DLST flag follows the compressed flag's rule: true only for "1" once
					// spaces are removed.
					String sDlst = rset.getString(IQueueManager.RP_DLST).replace(
							" ", "");
					if (sDlst != null && sDlst.equals("1"))
						replica.setDlst(true);
					else
						replica.setDlst(false);
					replica.setVersion(rset.getLong("RP_VERSION"));
				} else
					return null;

				// find all peer associated to the replica
				PreparedStatement psRp = null;
				psRp = executor.prepareStatement(queueManager
						.getSQL_SELECT_RUID_PEERS());
				psRp.setLong(1, replica.hash());
				ResultSet rsetRp = executor.executeQuery(psRp);
				while (rsetRp.next()) {
					// Holders are resolved through the peer manager, and rows for which it returns
					// null are skipped, unlike the other readers, which build a PeerInfo from the
					// id string.
					PeerInfo pi = replicationService.getPeerManager()
					.getPeerById(rsetRp.getString("PEER_ID"));
					if (pi != null) {
						BitMask bm = BitMask.fromString(rsetRp.getString("BITMASK"));
						ReplicaHolder rh = new ReplicaHolder(replica, pi, bm);
						replica.addHolder(pi, rh);
					}
				}
				executor.closeResultSet(rsetRp);
				executor.closeResultSet(rset);
				return replica;
			}

		}, replicationService.getSourceName());

		return retValue;
	}

	/**
	 * Looks the peer up by id and delegates; if the peer manager returns null, the result is null.
	 */
	public ReplicaInfo getReplicaById(String peerId, long ruid) {
		ReplicaInfo retValue = null;
		PeerInfo peerInfo = replicationService.getPeerManager().getPeerById(peerId);
		retValue = getReplicaByPeerInfo(peerInfo, ruid);
		return retValue;
	}

	/**
	 * Supprime ce rplica holder de la base ddonnes
	 * 
	 * @param rh
	 */
	public void deleteReplicaHolder(final ReplicaHolder rh) {
		TransactionService ts = SystemRegistry.getTransactionService();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("rh", rh);

		Integer updRes = (Integer) ts.execute(paramMap,
				new TransactionHandler() {

			public Object doTransaction(Map params,
					TransactionDbExecutor executor) throws Exception {
				ReplicaHolder rh = (ReplicaHolder) params.get("rh");
				int updRes = 0;
				// Deletes only the row for this replica and peer pair; other holders of the same
				// replica stay.
				PreparedStatement ps = executor.prepareStatement(queueManager
						.getSQL_DELETE_ADDR_FOR_RP());
				ps.setLong(1, rh.getReplicaInfo().hash());
				ps.setLong(2, rh.getPeerInfo().getCode());
				updRes = executor.executeUpdate(ps);

				return new Integer(updRes);
			}

		}, replicationService.getSourceName());

	}

	public String getPeerId(long peerCode) throws TransactionException {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		TransactionService ts = SystemRegistry.getTransactionService();
		paramMap.put("code", new Long(peerCode));

		String paerId = (String) ts.execute(paramMap, new TransactionHandler() {

			public Object doTransaction(Map params,
					TransactionDbExecutor executor) throws Exception {
				Long peerCode = (Long) params.get("code");
				String peerId = null;
				PreparedStatement ps = executor.prepareStatement(queueManager
						.getSQL_SELECT_PEER_ID());
				ps.setLong(1, peerCode.longValue());
				ResultSet rset = executor.executeQuery(ps);
				// Returns the PEER_ID of the first matching row, or null when no row matches the
				// code.
				if (rset.next()) {
					peerId = rset.getString("PEER_ID");
				}
				executor.closeResultSet(rset);

				return peerId;
			}

		}, replicationService.getSourceName());

		return paerId;
	}
	
	/**
	 * Hands out version numbers: the first call reads the stored maximum, and later calls only
	 * increment the cached value. If the stored maximum is 41, calls return 42, 43, 44; with no
	 * row or a value of 0 or less, the sequence starts at 1. Synchronized, so this instance never
	 * hands one number to two callers. The database is not read again, so versions stored later by
	 * other means are not seen.
	 */
	public synchronized  long getMaxReplicaVersion() throws TransactionException {
		if  ( this.maxReplicaVersion > 0 ) {
			maxReplicaVersion++;
			return maxReplicaVersion;
		}
		
		HashMap<String,Object> paramMap = new HashMap<String,Object>();
		TransactionService ts = SystemRegistry.getTransactionService();

		Long rVersion = (Long) ts.execute(paramMap, new TransactionHandler() {
			public Object doTransaction(Map params,  TransactionDbExecutor executor) throws Exception {
				long lRet = -1;
		        ResultSet rset;
		        PreparedStatement ps;
		    
				ps = executor.prepareStatement(queueManager.getSQL_SELECT_MAX_REPLICA_VERSION());
				rset = executor.executeQuery(ps);
				// getLong reads SQL NULL as 0, and either that or the initial -1 makes the
				// sequence start at 1 below.
				if (rset.next())
					lRet = rset.getLong(1);
		        
				executor.closeResultSet(rset);
				return new Long(lRet);
		    }
		}, replicationService.getSourceName());

		if (rVersion.longValue() <= 0)
			maxReplicaVersion = 1;
		else
			maxReplicaVersion = rVersion.longValue() + 1;
		return maxReplicaVersion;
	}

	public void setPeerVersion(PeerInfo pi, long version) {
		TransactionService ts = SystemRegistry.getTransactionService();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("peer", pi);
		paramMap.put("version", new Long(version));
		Integer updRes = (Integer) ts.execute(paramMap, new TransactionHandler() {
			public Object doTransaction(Map params, TransactionDbExecutor executor) throws Exception {
				PeerInfo peer 	=  (PeerInfo) params.get("peer");
				long version    = ((Long)params.get("version")).longValue();
				int updRes = 0;

				// Stores the given version against the peer's code; the update count is not
				// returned.
				PreparedStatement ps = executor.prepareStatement(queueManager.getSQL_UPDATE_PEER_VERSION());
				ps.setLong(1, version);
				ps.setLong(2, peer.getCode());
				updRes = executor.executeUpdate(ps);
				return new Integer(updRes);
			}
		}, replicationService.getSourceName());
		
	}

	public long getPeerVersion(PeerInfo pi) {
		HashMap<String,Object> paramMap = new HashMap<String,Object>();
		TransactionService ts = SystemRegistry.getTransactionService();

		paramMap.put("code", pi.getCode());
		Long version = (Long)ts.execute(paramMap, new TransactionHandler() {
			public Object doTransaction(Map params,  TransactionDbExecutor executor) throws Exception {
		        Long Ret = null;
		        ResultSet rset;
		        PreparedStatement ps;
		        Long peerCode = (Long)params.get("code");

		        ps = executor.prepareStatement(queueManager.getSQL_SELECT_PEER_VERSION());
				ps.setLong(1, peerCode.longValue());
				rset = executor.executeQuery(ps);
				if (rset.next())
					Ret = new Long(rset.getLong("LAST_REPLICA_VERSION"));
				
				executor.closeResultSet(rset);
				return Ret;
		    }
		}, replicationService.getSourceName());
		// A peer with no row yields 0.
		return version == null ? 0 : version.longValue();
	}
	
	public List<MetaDataIds> getMetaDataIdsListByVersion(final PeerInfo pi, final long version) {
		HashMap<String,Object> paramMap = new HashMap<String,Object>();

		paramMap.put("code", new Long(pi.getCode()));
		paramMap.put("version", new Long(version));
		List<MetaDataIds> listIds = (List<MetaDataIds>)SystemRegistry.getTransactionService().execute(paramMap, new TransactionHandler() {
			public Object doTransaction(Map params,  TransactionDbExecutor executor) throws Exception {
		        ResultSet rset;
		        PreparedStatement ps;
		        Long peerCode = (Long)params.get("code");
		        Long ver = (Long)params.get("version");
		        // Recherche du PeerId du peer local
		        String strMyId = replicationService.getPeerManager().getMyInfo().getId();
		        
		        // Slection des rplicas pour un peer ayant une version suprieure.
		        ps = executor.prepareStatement(queueManager.getSQL_SELECT_REPLICAS_FOR_VERSION());
				// Version is bound first and the peer code second, matching the statement's
				// placeholder order.
				ps.setLong(1, ver.longValue());
				ps.setLong(2, peerCode.longValue());
				rset = executor.executeQuery(ps);
				String strPeerId = null;
				String strPrevPeerId = null;
				Long replicaId = null;
				int replicaStatus = 0;
				List<Long> listReplicas = new ArrayList<Long>();
				List<MetaDataIds> listIds = new ArrayList<MetaDataIds>();
				while (rset.next()) {
					// Rcupration des donnes.
					String strRowPeerId = rset.getString(1);
					replicaStatus = rset.getInt(3);
					// On ignore les rplicas du peer local de statut 2.
					if (strRowPeerId.equals(strMyId) && replicaStatus == 2)
						continue;
					strPeerId = strRowPeerId;
					replicaId 	= new Long(rset.getLong(2));			
					// Si c'est le premier ..
					if (strPrevPeerId == null) {
						strPrevPeerId = strPeerId;
						listReplicas = new ArrayList<Long>();
					}

					// Changement de peer id
					if (strPrevPeerId != null && strPrevPeerId.equals(strPeerId) == false) {
						MetaDataIds ids = new MetaDataIds(strPrevPeerId, listReplicas);
						listIds.add(ids);
						// nouvelle liste pour nouveau peer
						listReplicas = new ArrayList<Long>();
						strPrevPeerId = strPeerId;
					}
					
					// Ajout du replicaId  la liste
					listReplicas.add(replicaId);
				}
				// N'oublions pas le groupe final
				if (strPeerId != null) {
					MetaDataIds ids = new MetaDataIds(strPeerId, listReplicas);
					listIds.add(ids);
				}
				
				executor.closeResultSet(rset);
				return listIds;
		    }
		}, replicationService.getSourceName());
		return listIds;
	}
	
	public MetaDataIds RefineMetaDataIds(final MetaDataIds metadataids) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("metadataids", metadataids);
		MetaDataIds newMetadataIds = (MetaDataIds) SystemRegistry.getTransactionService().execute(paramMap,
				new TransactionHandler() {
					public Object doTransaction(Map params, TransactionDbExecutor executor) throws Exception {
						MetaDataIds ids = (MetaDataIds)params.get("metadataids");
						PreparedStatement ps;
						ResultSet rset;		
						MetaDataIds newMetadataIds = null;
						String 	strReplicaIdList = "";

						// Builds the IN list text: ids 5 and 7 give ", 5, 7"; substring(1) drops
						// the leading comma, producing "( 5, 7)". The id list must be non-empty,
						// because substring(1) of an empty string throws.
						for (Long replicaId : ids.getReplica())
							strReplicaIdList += ", " + replicaId.toString();
						// The code bound here comes from getLCode, not the getCode used elsewhere
						// in this class.
						long lPeerCode = replicationService.getPeerManager().getPeerById(ids.getPeer()).getLCode();
						
						strReplicaIdList = "(" + strReplicaIdList.substring(1) + ")";
						// The id list is appended to the SQL as text, so the queue manager's
						// statement must end where a parenthesised list can follow; only the peer
						// code is a bound parameter.
						ps = executor.prepareStatement(queueManager.getSQL_SELECT_CHECK_REPLICAS_EXIST()+strReplicaIdList);
						ps.setLong(1, lPeerCode);
						rset = executor.executeQuery(ps);
						List<Long> listReplicaIds = new ArrayList<Long>();
						while (rset.next()) {
							listReplicaIds.add(rset.getLong(1));
						}
						// Keeps only the ids the query found; when none exist the method returns
						// null, so callers must handle null.
						if (listReplicaIds.size() != 0) {
							// Au moins un des rplicas a t trouv.
							newMetadataIds = new MetaDataIds(ids.getPeer(), listReplicaIds);
						}
						
						executor.closeResultSet(rset);
						return newMetadataIds;
					}
				}, replicationService.getSourceName());
		return newMetadataIds;		
	}
}
