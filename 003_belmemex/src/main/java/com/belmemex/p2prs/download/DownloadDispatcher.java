package com.belmemex.p2prs.download;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * Sends DOUHAVE and IHAVELR queries about replicas and answers them. lrla holds replicas this node
 * asks about, and rrla holds replicas remote peers asked about.
 */
final class DownloadDispatcher implements IDownloadDispatcher, IQueryHandler,
		IDestructive {

	private static Log log = LogService.getLog(DownloadDispatcher.class);

	/**
	 * Both stay null until init() succeeds, so enqueueEvent and destruct rely on isEnabled or
	 * isInitialized being set first.
	 */
	protected Vector lrla = null, rrla = null;
	protected PeerInfo myInfo = null;
	protected QueryResponse query = null;
	protected boolean canBeEnabled = true, isInitialized = false;
	protected IReplicationService service = null;
	protected volatile boolean isEnabled = false;
	/**
	 * Default is 512 * 1024 = 524288 bytes. A replica of 600000 bytes is heavy. It is volatile so
	 * setHeavyDataSize reaches handle() without locking.
	 */
	protected volatile int heavyFileSize = HEAVY_FILE_SIZE;

	private static final int HEAVY_FILE_SIZE = 512 * 1024;
	private static final String MSG_CMD = "CMD";
	private static final String MSG_DOUHAVE = "DOUHAVE";
	private static final String MSG_IHAVELR = "IHAVELR";
	private static final String MSG_OWNER_CODE_TAG = "OWNER";
	private static final String REPLICA_RUID_TAG = "RUID";
	private static final String REPLICA_MAKER_CODE_TAG = "MAKER";
	private static final String REPLICA_SLTM_TAG = "RSLTM";
	private static final String QR_CTM_TAG = "QRCTM";
	private static final int BUFF_SIZE = 4096;
	private static final char FD_CHAR = ';';

	/**
	 * <p>
	 * Prevent out-of-package usage as <code>IDownloadDispatcher</code>
	 * implementation
	 * </p>
	 * 
	 * @param service
	 *            The <code>IReplicationService</code>
	 */
	DownloadDispatcher(IReplicationService service) {
		if (log.isDebugEnabled()) {
			RSErrMessage.throwNullPointerException(service);
		}
		if (log.isDebugEnabled()) {
			log.debug("CTOR within: " + service.getServiceId());
		}

		this.service = service;
	}

	/**
	 * <p>
	 * Initialize the environment which is required.
	 * </p>
	 */
	private final void init() {
		if (log.isDebugEnabled()) {
			log.debug("{ init()");
		}

		try {
			// If the QueryResponse cannot be built, canBeEnabled stays false, so enableDynamics
			// never retries init().
			this.query = new QueryResponse(service.getServiceId(), service.getDomain(), this, false);
			this.query.enableCallback(false);
		} catch (Exception e) {
			canBeEnabled = false;
			isEnabled = false;
			log.error("init()", e);
			return;
		}
		// These are set only after the query succeeded, and isInitialized marks that all of them
		// exist.
		lrla = new Vector(5);
		rrla = new Vector(5);
		myInfo = service.getPeerManager().getMyInfo();
		isInitialized = true;

		if (log.isDebugEnabled()) {
			log.debug("} init()");
		}
	}

	/**
	 * <p>
	 * Implements destruct from <code>IDestructive</code>
	 * </p>
	 * 
	 * @see com.belmemex.p2ptl.destructive.IDestructive#destruct()
	 */
	public void destruct() {
		if (log.isDebugEnabled()) {
			log.debug("{ DTOR");
		}

		// Teardown runs once. Later calls, and calls before init(), do nothing.
		if (isInitialized) {
			query.destruct();
			lrla.clear();
			rrla.clear();
			isInitialized = false;
		}

		if (log.isDebugEnabled()) {
			log.debug("} DTOR");
		}
	}

	/**
	 * <p>
	 * Destruct internal <code>QueryResponse</code> and other variables.
	 * </p>
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		if (log.isDebugEnabled()) {
			if (isInitialized) {
				log.error("Finalizer's called before destruct(), FIXIT of "
						+ this);
			}
		}

		// Fallback teardown. The warning is logged only with debug logging on.
		destruct();
		super.finalize();
	}

	/**
	 * @see com.belmemex.p2prs.download.IDownloadDispatcher#handle(com.belmemex.p2prs.replica.ReplicaInfo)
	 */
	public boolean handle(ReplicaInfo info) throws InterruptedException,
			Exception {

		boolean needQuery = false;
		// Only heavy replicas, or replicas whose peer is unavailable, lead to a query. Everything
		// else returns at once.
		boolean isHeavy = info.getSize() > heavyFileSize;
		boolean isAvailableOfPeer = info.getPeerInfo().isAvailable();
		boolean shouldQuery = isHeavy || !isAvailableOfPeer;

		if (!isEnabled || !shouldQuery) {
			return false;
		}

		if (log.isDebugEnabled()) {
			log.debug("{ Replica is dispatching: " + info + "|" + this);
		}

		// On first sighting the entry joins lrla and is queried, unless it is heavy from an
		// available peer and this node takes the download itself.
		LookingReplica lr = exists(info, lrla);
		if (lr == null) {
			lr = new LookingReplica(info);
			needQuery = add(lr, lrla);
			if (isHeavy && isAvailableOfPeer) {
				if (canDownloadHeavy(info)) {
					lr.status = LookingReplica.ST_DOWNLOADING;
					needQuery = false;
				}
			}
			if (needQuery) {
				// makeQuery and sendQuery share one QueryResponse, so both run under one lock.
				// Otherwise another thread could swap the payload between the two calls.
				synchronized (this) {
					query.makeQuery(makeQuery(MSG_DOUHAVE, lr));
					query.sendQuery(null);
				}
			}
		} else {
			// Light replicas are re-queried on every sighting. Heavy ones not yet downloading wait
			// QUERY_STEP from lstm, which each sent query resets.
			needQuery = true;
			if (isHeavy) {
				if (lr.status != LookingReplica.ST_DOWNLOADING) {
					long ctm = ReplicaInfo.getCurrentTime().getTimeInMillis();
					if ((ctm - lr.lstm) < LookingReplica.QUERY_STEP) {
						needQuery = false;
					}
				}
			}

			if (needQuery) {
				synchronized (this) {
					query.makeQuery(makeQuery(MSG_DOUHAVE, lr));
					query.sendQuery(null);
				}
				lr.lstm = ReplicaInfo.getCurrentTime().getTimeInMillis();
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("} Replica's dispatched of " + this);
		}
		// The result is always false, whether or not a query was sent.
		return false;
	}

	/**
	 * <p>
	 * Returns <code>true</code> if best candidate to download for this node
	 * </p>
	 */
	private final boolean canDownloadHeavy(ReplicaInfo info) {
		boolean isBestChoice = false;
		long myDownloadTime = 0;

		IPeerManager peerManager = service.getPeerManager();
		// If this node shares a network with the replica's peer, it is chosen to download at once.
		isBestChoice = peerManager.equalNetworks(info.getPeerInfo());
		if (isBestChoice) {
			return isBestChoice;
		}

		// Otherwise it is chosen unless a known peer's total time is larger than its own.
		isBestChoice = true;
		PeerInfo[] pi = peerManager.getKnownPeers();
		for (int i = 0; i < pi.length; i++) {
			if (peerManager.compareTotalTime(pi[i]) < myDownloadTime) {
				isBestChoice = false;
				break;
			}
		}

		return isBestChoice;
	}

	/**
	 * @see com.belmemex.p2prs.dispatch.IEventManager#enqueueEvent(com.belmemex.p2prs.replica.ReplicaInfo)
	 */
	public void enqueueEvent(ReplicaInfo info) {
		// A disabled dispatcher ignores arriving replicas entirely.
		if (!isEnabled) {
			return;
		}

		try {
			if (log.isDebugEnabled()) {
				RSErrMessage.throwIllegalStateException(lrla);
				RSErrMessage.throwIllegalStateException(rrla);
			}
			if (log.isDebugEnabled()) {
				log.debug("Event's enqueued about: " + info);
			}

			// A heavy replica this node was looking for is broadcast as IHAVELR. Every matching
			// entry, heavy or light, then leaves lrla.
			if (!lrla.isEmpty()) {
				LookingReplica lr = exists(info, lrla);
				if ((lr != null)
						&& (lr.replicaInfo.getSize() > heavyFileSize)) {
					synchronized (this) {
						query.makeQuery(makeQuery(MSG_IHAVELR, lr));
						query.sendQuery(null);
					}
				}
				remove(info, lrla);
			}

			if (!rrla.isEmpty()) {
				// Each peer that asked gets IHAVELR at its own address. A failing address is
				// logged, and the rest are still sent. The rrla entry is then removed.
				LookingReplica lr = exists(info, rrla);
				if (lr != null) {
					synchronized (this) {
						query.makeQuery(makeQuery(MSG_IHAVELR, lr));
						PeerInfo pi = null;
						for (int i = 0; i < lr.peers.size(); i++) {
							try {
								pi = (PeerInfo) lr.peers.get(i);
								query.sendQuery(pi.getAddress());
							} catch (Exception e) {
								log.error("enqueueEvent()", e);
							}
						}
					}
					remove(info, rrla);
				}
			}
		} catch (Exception e) {
			log.error("enqueueEvent()", e);
		}
	}

	/**
	 * <p>
	 * Creates <code>query</code> from parameters as parsable <code>byte[]</code>
	 * which holds needed informations for further communications of peers.
	 * </p>
	 * 
	 * @param cmd
	 *            The type of the query, such as: <code>MSG_DOUHAVE</code> or
	 *            <code>MSG_IHAVELR</code>.
	 * @param lr
	 *            The <code>LookingReplica</code>.
	 * @return The <code>byte[]</code> of <code>query</code>
	 */
	private final byte[] makeQuery(String cmd, LookingReplica lr) {
		// Layout is semicolon-separated key/value pairs, for example
		// CMD;DOUHAVE;QRCTM;t;RSLTM;i;RUID;r;OWNER;o;MAKER;m. That makes 12 tokens, an even count
		// as parseQueryResponse requires.
		StringBuffer buf = new StringBuffer(128);
		long ctm = ReplicaInfo.getCurrentTime().getTimeInMillis();

		buf.append(MSG_CMD).append(FD_CHAR).append(cmd).append(FD_CHAR);
		buf.append(QR_CTM_TAG).append(FD_CHAR).append(ctm).append(FD_CHAR);
		// RSLTM carries the entry's creation time, while QRCTM is the send time.
		buf.append(REPLICA_SLTM_TAG).append(FD_CHAR).append(lr.ictm).append(FD_CHAR);
		buf.append(REPLICA_RUID_TAG).append(FD_CHAR).append(
				lr.replicaInfo.getRuid()).append(FD_CHAR);
		buf.append(MSG_OWNER_CODE_TAG).append(FD_CHAR).append(myInfo.getCode()).append(FD_CHAR);
		buf.append(REPLICA_MAKER_CODE_TAG).append(FD_CHAR).append(
				lr.replicaInfo.getMakerCode());

		if (log.isDebugEnabled()) {
			log.debug("Query's made: " + buf);
		}

		// Platform default charset. The parser decodes with the same default, so both peers need a
		// matching one.
		return buf.toString().getBytes();
	}

	/**
	 * <p>
	 * Creates <code>response</code> from parameters as parsable
	 * <code>OutputStream</code> which holds needed informations for further
	 * communications of peers.
	 * </p>
	 * 
	 * @param cmd
	 *            The type of the query, such as: <code>MSG_DOUHAVE</code> or
	 *            <code>MSG_IHAVELR</code>.
	 * @param ri
	 *            The <code>ReplicaInfo</code> to extract peer informations.
	 * @param os
	 *            The <code>OutputStream</code> to insert message contents.
	 */
	private final void makeResponse(String cmd, ReplicaInfo ri, OutputStream os) {
		// Same layout as makeQuery but without RSLTM, giving 5 pairs. A write failure is only
		// logged.
		StringBuffer buf = new StringBuffer(128);
		buf.append(MSG_CMD).append(FD_CHAR).append(cmd).append(FD_CHAR);
		long ctm = ReplicaInfo.getCurrentTime().getTimeInMillis();
		buf.append(QR_CTM_TAG).append(FD_CHAR).append(ctm).append(FD_CHAR);
		buf.append(REPLICA_RUID_TAG).append(FD_CHAR).append(ri.getRuid()).append(FD_CHAR);
		buf.append(MSG_OWNER_CODE_TAG).append(FD_CHAR).append(myInfo.getCode()).append(FD_CHAR);
		buf.append(REPLICA_MAKER_CODE_TAG).append(FD_CHAR).append(
				ri.getMakerCode());

		try {
			os.write(buf.toString().getBytes());
		} catch (IOException e) {
			log.error("makeResponse()", e);
		}

		if (log.isDebugEnabled()) {
			log.debug("Response's made: " + buf);
		}
	}

	/**
	 * <p>
	 * Parses given <code>InputStream</code> which holds parsable and
	 * custom data, parses it and converts to a <code>HashMap</code> for futher
	 * manipulations of informations as K,V.
	 * </p>
	 * 
	 * @param is
	 *            The <code>InputStream</code> which holds contents of piece of
	 *            stream.
	 * @return The <code>HashMap</code> which holds K,V's of parsed stream.
	 */
	private final HashMap parseQueryResponse(InputStream is) {
		HashMap hm = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFF_SIZE);
		try {
			int len = -1;
			byte[] buffer = new byte[BUFF_SIZE];

			// The whole message is buffered in memory before parsing, and the stream is closed
			// here.
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			String data = baos.toString();
			if (log.isDebugEnabled()) {
				log.debug("Parse QueryResponse: " + data);
			}

			// Values must not contain ';'. An odd token count, such as 11, returns null. Trailing
			// empty values are dropped by split, which also makes the count odd.
			String[] temp = data.split(";");
			if ((temp.length % 2) != 0) {
				if (log.isDebugEnabled()) {
					log.error("Query or Response data is in unknown format: "
							+ data);
				}
				return hm;
			}

			// A duplicate key keeps its last value.
			hm = new HashMap(temp.length / 2);
			for (int i = 0; i < temp.length; i += 2) {
				hm.put(temp[i], temp[i + 1]);
			}
		} catch (Exception e) {
			log.error("parseQueryResponse()", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				log.error("parseQueryResponse()", e);
			}
		}

		return hm;
	}

	/**
	 * <p>
	 * Returns parsed and prepared <code>ReplicaInfo</code> values from received
	 * <code>HashMap</code>.
	 * </p>
	 * 
	 * @param hm
	 *            The <code>HashMap</code> which holds K,V's of data.
	 * @return Parsed <code>ReplicaInfo</code> object.
	 */
	private final ReplicaInfo parseHashMap(HashMap hm) {
		// A missing RUID or MAKER makes Long.valueOf throw NumberFormatException, which is not
		// caught here.
		ReplicaInfo ri = ReplicaInfo.valueOf(Long.valueOf((String) hm
				.get(REPLICA_RUID_TAG)).longValue());
		ri.setPeerInfo(PeerInfo.valueOf(Long.valueOf((String) hm
				.get(REPLICA_MAKER_CODE_TAG)).longValue()));
		if (log.isDebugEnabled()) {
			log.debug("Parse HashMap: " + ri);
		}
		return ri;
	}

	/**
	 * <p>
	 * Updates <code>LookingReplica</code> with need value of informations
	 * </p>
	 * 
	 * @param hm
	 *            The <code>HashMap</code> which holds K,V's of parsed stream.
	 * @param ri
	 *            The <code>ReplicaInfo</code>.
	 * @param v
	 *            The <code>Vector</code> looked into for searching.
	 * @return <code>boolean</code> which is the success status of update
	 *         operation. <code>true</code> for success and <code>false</code>
	 *         for fail.
	 */
	private final boolean updateLookingReplica(HashMap hm, ReplicaInfo ri,
			Vector v) {
		PeerInfo pi = null;
		LookingReplica lr = null;
		// OWNER must be present and numeric. The asking peer is looked up by that code.
		long code = Long.valueOf((String) hm.get(MSG_OWNER_CODE_TAG))
				.longValue();
		pi = service.getPeerManager().getInfo(code);
		lr = exists(ri, v);
		if (lr != null) {
			// A peer already recorded gives false and leaves the list unchanged, so each owner
			// code appears at most once.
			for (int i = 0; i < lr.peers.size(); i++) {
				if (((PeerInfo) lr.peers.get(i)).getCode() == pi.getCode()) {
					return false;
				}
			}
		} else {
			lr = new LookingReplica(ri);
			add(lr, v);
		}
		lr.peers.add(pi);
		return true;
	}

	/**
	 * @see com.belmemex.p2ptl.query.IQueryHandler#processQuery(com.belmemex.p2ptl.query.QueryEvent,
	 *      java.io.OutputStream)
	 */
	public void processQuery(QueryEvent qe, OutputStream os) {
		if (log.isDebugEnabled()) {
			log.debug("{ processQuery() of " + this);
		}

		// An unparsable query writes nothing to os.
		HashMap hm = parseQueryResponse(qe.getQuery());
		if (hm == null) {
			if (log.isDebugEnabled()) {
				log.error("Unrecognized query of " + this);
			}
			return;
		}

		boolean updating = true;
		ReplicaInfo ri = parseHashMap(hm);
		// If this node is itself looking for the replica, it neither answers nor records the
		// asker.
		LookingReplica lr = exists(ri, lrla);
		if (lr != null) {
			if (log.isDebugEnabled()) {
				log.debug("There is missing replica too: " + ri);
			}
			return;
		}

		// It answers only when the queue manager holds the replica and getDlst() is true.
		// Otherwise the asker is kept in rrla so enqueueEvent can notify it later.
		ReplicaInfo selected = service.getQueueManager().selectReplica(ri.hash());
		if ((selected != null) && selected.getDlst()) {
			if (log.isDebugEnabled()) {
				log.debug("Great, there is a requested replica: " + selected);
			}
			makeResponse(MSG_DOUHAVE, selected, os);
			updating = false;
		}

		if (updating) {
			updateLookingReplica(hm, ri, rrla);
		}

		if (log.isDebugEnabled()) {
			log.debug("} processQuery() of " + this);
		}
	}

	/**
	 * @see com.belmemex.p2ptl.query.IQueryHandler#processResponse(com.belmemex.p2ptl.query.QueryEvent)
	 * @param qe
	 *            The QueryEvent coming from remote peer.
	 */
	public void processResponse(QueryEvent qe) {
		if (log.isDebugEnabled()) {
			log.debug("{ processResponse() of " + this);
		}
		HashMap hm = parseQueryResponse(qe.getQuery());
		if (hm == null) {
			return;
		}
		if (hm.containsKey(MSG_DOUHAVE)) {

		} else if (hm.containsKey(MSG_IHAVELR)) {

		}

		if (log.isDebugEnabled()) {
			log.debug("} processResponse() of " + this);
		}
	}

	/**
	 * @see com.belmemex.p2prs.download.IDownloadDispatcher#getHeavyDataSize()
	 */
	public int getHeavyDataSize() {
		return heavyFileSize;
	}

	/**
	 * @see com.belmemex.p2prs.download.IDownloadDispatcher#setHeavyDataSize(int)
	 */
	public void setHeavyDataSize(int heavyDataSize) {
		// No range check. With 0, every replica of positive size counts as heavy.
		this.heavyFileSize = heavyDataSize;
	}

	/**
	 * @see com.belmemex.p2prs.download.IDownloadDispatcher#isEnabled()
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * @see com.belmemex.p2prs.download.IDownloadDispatcher#enableDynamics(boolean)
	 */
	public void enableDynamics(boolean state) {
		// The first call initializes even when state is false. After a failed init, calls do
		// nothing.
		if (canBeEnabled) {
			if (!isInitialized) {
				init();
			}
			this.isEnabled = state;
		}
	}

	/**
	 * <p>
	 * Searches for given {@link ReplicaInfo} <code>RUID</code> in the given
	 * {@link Vector}.
	 * </p>
	 * 
	 * @param ri
	 *            The <code>ReplicaInfo</code> to look for.
	 * @param v
	 *            The <code>Vector</code> to look in.
	 * @return The element which is a <code>LookingReplica</code> type if the
	 *         requested element is found, else <code>null</code>
	 */
	private LookingReplica exists(final ReplicaInfo ri, final Vector v) {
		LookingReplica lr = null;
		for (int i = 0; i < v.size(); i++) {
			lr = (LookingReplica) v.get(i);
			// Entries match on RUID alone, and the first match wins.
			if (lr.replicaInfo.getRuid() == ri.getRuid()) {
				return lr;
			}
		}
		return null;
	}

	/**
	 * <p>
	 * Searches for given {@link ReplicaInfo} <code>RUID</code> in the given
	 * {@link Vector} and removes it if it exists.
	 * </p>
	 * <p>
	 * It's not same as <tt>Vector.remove()</tt> linear search because we're
	 * searching <code>LookingReplica's</code> field.
	 * </p>
	 * <p>
	 * It's <code>synchronized</code> for directly modifying given
	 * <code>Vector v</code>'s data.
	 * </p>
	 * 
	 * @param ri
	 *            The <code>ReplicaInfo</code> to look for.
	 * @param v
	 *            The <code>Vector</code> to look in.
	 * @return <code>true</code> if the <code>LookingReplica</code> removes
	 *         successfully else <code>false</code> if couldn't removed.
	 */
	private final boolean remove(ReplicaInfo ri, Vector v) {
		LookingReplica lr = null;

		// Same monitor as add() and the query sends.
		synchronized (this) {
			for (int i = 0; i < v.size(); i++) {
				lr = (LookingReplica) v.get(i);
				if (lr.replicaInfo.getRuid() == ri.getRuid()) {
					// Only the first matching entry is removed.
					v.remove(i);
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * <p>
	 * Adds <code>LookingReplica</code> into the Vector.
	 * </p>
	 * <p>
	 * It's <code>synchronized</code> for directly modifying given
	 * <code>Vector v</code>'s data.
	 * </p>
	 * 
	 * @param lr
	 *            The <code>LookingReplica</code> to add.
	 * @param v
	 *            The <code>Vector</code> which will hold this object.
	 * @return <code>true</code> if the <code>LookingReplica</code> added
	 *         successfully else <code>false</code> if couldn't added.
	 */
	private final boolean add(LookingReplica lr, Vector v) {
		synchronized (this) {
			return v.add(lr);
		}
	}

	/**
	 * <p>
	 * A replica being looked for, with the peers asking about it.
	 * </p>
	 */
	private final class LookingReplica {
		private volatile byte status = LookingReplica.ST_PROCESSING;
		private volatile ReplicaInfo replicaInfo = null;
		private volatile Vector peers = null;

		/**
		 * Indicates the time that this entry was created
		 */
		private volatile long ictm = 0; // initial time stamp
		/**
		 * Reference time for the query interval
		 */
		private volatile long lstm = 0;

		private static final byte ST_PROCESSING = 0x01;
		/**
		 * Once downloading, a heavy entry is re-queried on every sighting instead of waiting
		 * QUERY_STEP.
		 */
		private static final byte ST_DOWNLOADING = 0x05;
		/**
		 * 1000 * 60 * 10 = 600000 ms.
		 */
		private static final int QUERY_STEP = (1000 * 60 * 10); // 10 min

		private LookingReplica(ReplicaInfo replicaInfo) {
			if (log.isDebugEnabled()) {
				RSErrMessage.throwNullPointerException(replicaInfo);
			}

			this.replicaInfo = replicaInfo;
			// Holds the PeerInfo of each peer that asked, one per owner code.
			this.peers = new Vector(1);
			ictm = ReplicaInfo.getCurrentTime().getTimeInMillis();
			lstm = ictm;
		}
	}
}
