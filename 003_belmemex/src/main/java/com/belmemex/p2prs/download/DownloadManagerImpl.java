package com.belmemex.p2prs.download;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.thread.pool.WorkerEvent;
import com.belmemex.core.transaction.TransactionDbExecutor;
import com.belmemex.core.transaction.TransactionHandler;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.dispatch.IEventManager;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.session.BaseManager;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.utils.PriorityQueue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

// check, all new event and check it, if has the status ready -> load the events
final class DownloadManagerImpl extends BaseManager implements IDownloadManager {

    /**
     * Shared by all instances; the log is also used by the debug-only argument checks below.
     */
    private static Log log = LogService.getLog(DownloadManagerImpl.class);
    private final static String PROPERTIES_PREFIX = "downloadManager";
    private final static String PROPERTY_SLEEP_TIME = "sleepTime";
    private final static String PROPERTY_MAXSESSIONS = "maxSessions";
    private static ClassProperties properties = ClassProperties.getClassProperties(
            DownloadManagerImpl.class, PROPERTIES_PREFIX, true);
    private final static long DEFAULT_SLEEP_TIME = 5000;
    private final static int DEFAULT_MAX_SESSIONS = 1;
    /**
     * Read once at class load from the downloadManager properties; 5000 applies when sleepTime is
     * not set.
     */
    static long sleepTime = DEFAULT_SLEEP_TIME;
    /**
     * Returned by getMaxSessions; 1 applies when maxSessions is not set.
     */
    static int maxSessions = DEFAULT_MAX_SESSIONS;

    /**
     * Static, so shared by every manager instance: maps a PeerInfo to the ReplicaInfo[] of its
     * running heavy download, allowing at most one per peer. Compound check-then-put sequences
     * must hold the map's monitor, not rely only on the synchronized wrapper.
     */
    private final static Map heavyDownloadsPerPeer;

    static {
        sleepTime = properties
                .getLong(PROPERTY_SLEEP_TIME, DEFAULT_SLEEP_TIME);
        maxSessions = properties.getInteger(PROPERTY_MAXSESSIONS,
                DEFAULT_MAX_SESSIONS);

        heavyDownloadsPerPeer = Collections.synchronizedMap(new HashMap());
    }

    /**
     * service reference
     */
    private IReplicationService service = null;

    /**
     * Rows with the data of lines inbound that satisfy the search criteria
     */
    private Vector ruids = new Vector();

    /**
     * create list of prepared statements
     */
    private Vector statements = new Vector(2);

    /**
     * prepared statement for selecting ainr
     */
    private PreparedStatement selectAinr = null;

    /**
     * report download progress to the concerned
     */
    private transient IProgressUpdater progressUpdater = null;

    /**
     * event manager
     */
    private transient IEventManager eventManager = null;

    /**
     * notified about new replicas.
     */
    private volatile boolean isNotified = false;

    /**
     * dequeue queue event
     */
    private PriorityQueue eventsQueue = new PriorityQueue();

    /**
     * Counter of number objects ready to download
     */
    volatile int readyDownloaders = 0;

    /**
     * receive the number of replicas that a specific peer has prepared to send
     * it.
     */
    private DownloadDispatcher downloadDispatcher = null;

    private int sessionCount = 0;

    /**
     * Constructor of class.
     *
     * @param service replication service
     */
    DownloadManagerImpl(IReplicationService service) throws SQLException {
        // The null check on service runs only when debug logging is enabled.
        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(service);
        }
        if (log.isDebugEnabled()) {
            log.debug("CTOR within: " + service.getServiceId());
        }

        // The dispatcher, progress updater and event manager below are built from this service, so
        // it is assigned first.
        this.service = service;
        // set up download dispatcher
        this.downloadDispatcher = new DownloadDispatcher(this.service);
        this.downloadDispatcher.enableDynamics(true);

        // load the progress updater
        this.progressUpdater = new DownloadProgressUpdater(service);

        // create event manager
        this.eventManager = new DownloadEventManager(service);

        if (log.isDebugEnabled()) {
        }

        // prioritize yourself
        this.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Destructor
     */
    public void destruct() {
        if (log.isDebugEnabled()) {
            log.debug("{ DTOR");
        }

        // release ruid queue
        this.ruids.clear();

        // remove registration
        ThreadPool.getInstance().removeThreadPoolListener(this);

        // The total progress report is built only for the debug log; the routine for the total
        // filter may be absent, in which case nothing is reported.
        if (log.isDebugEnabled()) {
            // load the root progress routine represents the total progress
            // filter, sum _ALL file instances during downloading process for
            // this ref
            ProgressRI routineInfo = (ProgressRI) this.progressUpdater.getProgressRoutines()
                    .get(ProgressFilter.TOTAL_FILTER.getData());
            // if a routine associated with the root filter is present, report
            // the total progress facts to the log
            if (routineInfo != null) {
                ProgressInfo info = routineInfo.getProgressInfo();
                long ts = info.getTotalSize();
                long tbt = info.getTotalBytesTransferred();
                // RES is the size not yet transferred, e.g. TS 1000 and TBT 400 give RES 600.
                log.debug("Total downloading results TS|TBT|RES: " + ts + "|"
                        + tbt + "|" + (ts - tbt));
                log.debug("TBCBE: " + info.getTotalSizeCausedByErrors());
            }
            log.debug("} DTOR");
        }

    }

    /**
     * process manager
     */
    protected void processManager() throws Exception {
        // process manager implements
        handle();
    }

    /**
     * Selects all active inbound replicas of this peer.
     */
    private final void selectInboundReplicas() throws Exception {
        // The failure is kept so it can be logged here and still be rethrown to handle(), which
        // then skips the download step.
        Exception ex = null;
        if (log.isDebugEnabled()) {
            log.debug("start with new selectInBoundReplicas");
        }

        try {
            // The select runs in a transaction on this service's source; ruids is refilled inside
            // it, so each cycle replaces the previous selection.
            SystemRegistry.getTransactionService().execute(null,
                    new TransactionHandler() {

                        public Object doTransaction(Map params,
                                TransactionDbExecutor executor) throws Exception {
                            // open statement
                            PreparedStatement ps = executor
                                    .prepareStatement(IQueueManager.SQL_SELECT_ACTIVE_INRUID_MZ);

                            // set maker code
                            ps.setLong(1, service.getPeerManager().getMyCode());
                            ResultSet rs = null;
                            try {

                                // get result as result set
                                rs = ps.executeQuery();
                                // calculate number of rows in the result

                                long ruid = 0L;
                                int i = 0;
                                long maker = 0L, crc = 0L, size = 0L;
                                boolean isZipped = false, isMulti = false;

                                // localize the row list
                                ruids.clear();
                                // iterate over data and create data structure
                                while (rs.next()) {
                                    maker = rs
                                            .getLong(IQueueManager.RP_MAKER);
                                    // take ruid
                                    ruid = rs
                                            .getLong(IQueueManager.RP_RUID);

                                    crc = rs.getLong(IQueueManager.RP_CRC);

                                    // take size
                                    size = rs
                                            .getLong(IQueueManager.RP_SIZE);

                                    // zipped ?
                                    String flagValue = rs
                                            .getString(IQueueManager.RP_ZIPE);
                                    // remove spaces from it, order getString
                                    // returns CHAR(1)
                                    flagValue = flagValue.replaceAll(" ", "");
                                    // Only the exact value "1" counts as true once padding spaces
                                    // are removed; any other value means false. A NULL column
                                    // makes replaceAll throw, which aborts the whole selection.
                                    if (flagValue.equals("1")) {
                                        isZipped = true;
                                    } else {
                                        isZipped = false;
                                    }

                                    // multi ?
                                    flagValue = rs
                                            .getString(IQueueManager.RP_MULTI);
                                    // remove spaces from it, order getString
                                    // returns CHAR(1)
                                    flagValue = flagValue.replaceAll(" ", "");
                                    if (flagValue.equals("1")) {
                                        isMulti = true;
                                    } else {
                                        isMulti = false;
                                    }

                                    String replicaType = rs
                                            .getString(IQueueManager.RP_TYPE);

                                    // Each replica carries the maker's PeerInfo;
                                    // processReplicaDownload later groups rows by this maker code.
                                    ReplicaInfo inri = ReplicaInfo
                                            .valueOf(PeerInfo.valueOf(maker));

                                    inri.setRuid(ruid).setSize(size)
                                            .setCrc(crc);
                                    inri.setZipe(isZipped).setMulti(isMulti)
                                            .setType(replicaType);

                                    // add the replica
                                    ruids.add(inri);

                                    // increment row count counter
                                    i++;
                                }
                            } catch (Exception e) {
                                throw e;
                            } finally {
                                // close the result set
                                executor.closeResultSet(rs);
                            }
                            // The transaction result is not used; the outcome is the refilled
                            // ruids.
                            return null;
                        }
                    }, this.service.getSourceName());
        } catch (Exception e) {
            ex = e;
            log.error("selectInboundReplicas()", e);
        }

        if (ex != null) {
            throw ex;
        }
        if (log.isDebugEnabled()) {
            log.debug("Replicas for downloading: " + ruids.size());
        }
    }

    /**
     * Do all required actions.
     */
    private final void handle() {
        /**
         * check if anyone is available
         */
        if (!service.getPeerManager().existsAvailable()) {
            // With no available peer the cycle ends before selecting, so ruids keeps the previous
            // selection.
            return;
        }
        try {
            // select replicas
            selectInboundReplicas();
            // no replicas to work ?
            if (ruids.size() == 0) {
                return;
            }
        } catch (Exception ex) {
            // nothing selected, do not do more
            // log selection exception event
            log.error("after selectInBoundReplicas", ex);
            // return work function

            return;

        }
        try {
            /** download, if it is neccessary */
            processReplicaDownload();

            // dequeue synchronously
            while (!isNotified && !eventsQueue.isEmpty()) {
                // Drains queued events one at a time until the queue is empty or isNotified is
                // set.
                eventsQueue.dequeue();
            }
        } catch (Exception ex) {
            log.error("after processReplicaDownload()", ex);
        }

    }

    /**
     * Groups only consecutive rows with the same maker code, so the selection is expected in maker
     * order; a maker whose rows are split yields one group per run. Each group becomes at most one
     * heavy download, guarded by two nested locks: the outer keyed by peer id, the inner by the
     * maker code.
     */
    private void processReplicaDownload() throws InterruptedException,
            Exception, InstantiationException {

        PeerInfo pi = null;

        Object lockResult;

        // replicas of the same maker
        List sortedReplicas = new ArrayList();
        int i = -1;
        long last = 0L;

        while (++i < this.ruids.size()) {

            // last == 0 marks that no group is open; it is reset after each group.
            if (last == 0) {
                last = ((ReplicaInfo) this.ruids.get(i)).getMakerCode();
                // The same list is reused for every group; toArray below copies it, so clearing it
                // does not affect the array handed to a session.
                sortedReplicas.clear();
            }
            while (i < this.ruids.size()
                    && ((ReplicaInfo) this.ruids.get(i)).getMakerCode() == last) {
                sortedReplicas.add(this.ruids.get(i));
                i++;
            }
            // The inner loop stops on the first row of the next maker; stepping back lets the
            // outer ++i land on it. Makers [7, 7, 9]: i ends at 2, goes back to 1, the outer loop
            // moves to 2 and starts group [9].
            i--;

            final long code = last;
            last = 0;

            // get peer info
            pi = service.getPeerManager().getInfo(code);

            if (isPeerAliveAvailable(pi)) {
                final String peerId = pi.getId();
                synchronized (heavyDownloadsPerPeer) {
                    // Quick skip for a peer that already has a heavy download; the decision is
                    // repeated under the locks at the inner check, since another thread may
                    // register the peer in between.
                    if (heavyDownloadsPerPeer.containsKey(pi)) {
                        if (log.isDebugEnabled()) {
                            log.debug("already a session to this peer " + pi
                                    + " open!");
                        }
                        continue;
                    }
                }
                // Lock key for the inner lock, built from the maker code.
                final String key = "" + code;

                final Map params = new HashMap();
                params.put("key", key);
                params.put("pi", pi);
                // The array is a copy of this group, taken before sortedReplicas is cleared for
                // the next group.
                params.put("ri", sortedReplicas
                        .toArray(new ReplicaInfo[] {}));

                try {
                    /** check if ruid is already locked for downloading */
                    lockResult = SystemRegistry
                            .getLockService()
                            .execute(
                                    params,
                                    new LockHandler() {

                                        @Override
                                        public Object doSingleSynch(Map params)
                                                throws Exception {
                                            final String key = (String) params
                                                    .get("key");
                                            ReplicaInfo[] ris = (ReplicaInfo[]) params
                                                    .get("ri");
                                            // lock the peer, to not add more
                                            // heavy downloads from this peer
                                            Boolean started = (Boolean) SystemRegistry
                                                    .getLockService()
                                                    .execute(
                                                            params,
                                                            new LockHandler() {
                                                                @Override
                                                                public Object doSingleSynch(
                                                                        Map params)
                                                                        throws Exception {
                                                                    final String key = (String) params
                                                                            .get("key");
                                                                    PeerInfo pi = (PeerInfo) params
                                                                            .get("pi");
                                                                    ReplicaInfo[] ri = (ReplicaInfo[]) params
                                                                            .get("ri");

                                                                    synchronized (heavyDownloadsPerPeer) {
                                                                        // containsKey is tested first, so checkSessionCount
                                                                        // is not called for a peer that is already busy. The
                                                                        // map entry is made only when both checks pass,
                                                                        // under the map's monitor, so two threads cannot
                                                                        // register the same peer.
                                                                        if (!heavyDownloadsPerPeer
                                                                                .containsKey(pi)
                                                                                && checkSessionCount(
                                                                                        key,
                                                                                        params)) {
                                                                            heavyDownloadsPerPeer
                                                                                    .put(pi,
                                                                                            ri);
                                                                            // TRUE means this call registered the peer;
                                                                            // removeHeavyDownload releases it when the session
                                                                            // ends.
                                                                            return Boolean.TRUE;
                                                                        }

                                                                    }
                                                                    return Boolean.FALSE;
                                                                }
                                                            }, key);
                                            if (log.isDebugEnabled()) {
                                                log.debug("DOWNLOAD STARTED - repli = " + ris + " :"
                                                        + started.booleanValue());
                                            }
                                            return started;
                                        }
                                    }, peerId);

                } catch (AllreadyInUseException aex) {
                    if (log.isDebugEnabled()) {
                        log
                                .debug(
                                        "DOWNLOADER locked ruid: ri.getRuid() - multiple replicas",
                                        aex);
                    }
                } catch (Exception ex) {
                    // Any other failure affects only this group; the loop continues with the next
                    // maker.
                    log.error("download ri.getRuid() - multiple replicas", ex);
                }

            }
        }
    }

    /**
     * Creates a new session for a multiple download handler
     *
     * @return mdh session
     */
    protected Session createNewSession(Map params) throws Exception {

        Session s = null;

        // params carries "pi" and "ri" as put by processReplicaDownload.
        final PeerInfo peerInfo = (PeerInfo) params.get("pi");

        final ReplicaInfo[] infos = (ReplicaInfo[]) params.get("ri");
        s = new DownloaderSession(this, service, peerInfo, infos,
                progressUpdater, eventManager);

        if (s != null) {

            synchronized (DownloadManagerImpl.class) {
                // Incremented under the class monitor; removeHeavyDownload decrements under the
                // same monitor.
                sessionCount++;
            }
        }

        return s;
    }

    /**
     * The result of the execution of the user function from this class
     * required work for session.
     *
     * @param session
     */
    protected void finishSession(Session session) {
        // clear internal queue, take element and throw it off
        eventsQueue.dequeue();
    }

    /**
     * Checks whether the peer is alive, available and has its addresses set.
     *
     * @param info peer to check
     * @return true if a download from the peer can start
     */
    private boolean isPeerAliveAvailable(PeerInfo info) {
        // Checks run in order: alive, available, address, server address; the first failure
        // decides. A null info throws here.
        if (!info.isAlive()) {
            if (log.isDebugEnabled()) {
                log.debug("DOWNLOADER Peer is not alive for  " + info);
            }
            return false;
        }
        if (!info.isAvailable()) {
            if (log.isDebugEnabled()) {
                log.debug("DOWNLOADER Peer is not available for  " + info);
            }
            return false;
        }
        if (info.getAddress() == null) {
            log.warn("DOWNLOADER Peer address is null: " + info);
            return false;
        }
        if (info.getServerAddress() == null) {
            log.warn("DOWNLOADER Peer server address is null:  " + info);
            return false;
        }

        return true;
    }

    /**
     * return the reference of the download dispatcher object.
     */
    public IDownloadDispatcher getDownloadDispatcher() {
        return downloadDispatcher;
    }

    /**
     * Returns a reference to the current progress updater.
     *
     * @return progress updater
     */
    public IProgressUpdater getProgressUpdater() {
        return progressUpdater;
    }

    /**
     * Returns the current reference of the event manager.
     */
    public IEventManager getEventManager() {
        return eventManager;
    }

    /**
     * Returns whether the current replication uplink is ready or not.
     */
    public boolean isReady() {
        return isRunning();
    }

    @Override
    protected int getMaxSessions() {
        return maxSessions;
    }

    @Override
    protected long getSleepTime() {
        return sleepTime;
    }

    @Override
    public synchronized void removeSession(Session session) {

        // Both this and afterRunWorker release the peer and close the streams, so the cleanup must
        // tolerate running twice for one session.
        super.removeSession(session);
        if (session instanceof DownloaderSession) {
            removeHeavyDownload(session);

            ((DownloaderSession) session).closeStreams();
        }
    }

    @Override
    public synchronized void afterRunWorker(WorkerEvent event) {

        // fire notify method
        super.afterRunWorker(event);
        // Only DownloaderSession data gets the per-peer release and stream close.
        if (event.getData() instanceof Session) {
            Session session = (Session) event.getData();

            if (session instanceof DownloaderSession) {
                removeHeavyDownload(session);

                ((DownloaderSession) session).closeStreams();
            }

        }

    }

    void removeHeavyDownload(Session session) {

        DownloaderSession session2 = (DownloaderSession) session;
        // release the peer, so that a new heavy download from it may start
        synchronized (heavyDownloadsPerPeer) {
            // The lookup uses the session's PeerInfo, so it must match the key stored when the
            // download was registered.
            boolean removed = heavyDownloadsPerPeer.containsKey(session2.getPeerInfo());
            if (removed) {
                heavyDownloadsPerPeer.remove(session2.getPeerInfo());

                if (log.isDebugEnabled()) {
                    log.debug("remove a session: "
                            + session.getSessionId() + " of this peer "
                            + session2.getPeerInfo() + " !");
                }
            } else if (log.isDebugEnabled()) {
                log.debug("remove a session: " + session.getSessionId()
                        + " of this peer " + session2.getPeerInfo()
                        + ", but was already removed !");
            }
            // sessionCount drops only when this call released the peer, so it drops once per
            // session even when this runs more than once for the same session.
            synchronized (DownloadManagerImpl.class) {
                if (removed && sessionCount > 0) {
                    sessionCount--;

                }
            }

        }
    }

    public int getCurrentSessionCount() {

        return sessionCount;
    }

}
