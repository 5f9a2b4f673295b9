/*
 * Periodically starts download sessions for replicas listed in ReplicaCache, at most one per
 * replica per pass. processManager builds the list of eligible holder peers for each replica,
 * picks one at random, and asks the lock service, keyed by the replica hash, to run
 * checkSessionCount, which can start a session. A session is built by createNewSession from the
 * same map keys put in processManager. afterRunWorker removes finished sessions. peerMaxSession is
 * shared through its getter and is cleared at the start of each pass.
 */
package com.belmemex.p2prs.fetch;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.thread.pool.WorkerEvent;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.download.DownloadProgressUpdater;
import com.belmemex.p2prs.fetch.utils.PieceUtils;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.session.BaseManager;
import com.belmemex.p2prs.session.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FetchDownloadMgr extends BaseManager {
    private static Log log = LogService.getLog(FetchDownloadMgr.class);
    private IReplicationService service;
    private transient IProgressUpdater progressUpdater = null;
    private OptimizerFetchReplicaAdapter replicaDownloadOptimizer = new OptimizerFetchReplicaAdapter();
    /**
     * Peers in this set are skipped as download sources. It is synchronized because it is handed
     * out by getPeerMaxSession.
     */
    private Set<PeerInfo> peerMaxSession = Collections.synchronizedSet(new HashSet<PeerInfo>());


    public FetchDownloadMgr(IReplicationService service) {
        this.service = service;
        progressUpdater = new DownloadProgressUpdater(service);
    }

    @Override
    protected Session createNewSession(Map par) throws Exception {
        // The keys "ri", "pi" and "key" must match those filled in processManager, or the casts
        // get null or fail.
        return new FetchDownloadSession(this, (ReplicaInfo) par.get("ri"), (PeerInfo) par.get("pi"),
                service, (String) par.get("key"), progressUpdater);
    }


    @Override
    protected int getMaxSessions() {
        // Cap compared with getCurrentSessionCount before any replica is examined.
        return 10;
    }

    @Override
    protected long getSleepTime() {
        return 5000;
    }

    @Override
    protected void processManager() throws Exception {
        // Emptied each pass, so a peer excluded in the last pass can be chosen again.
        peerMaxSession.clear();
        ReplicaInfo[] ris = ReplicaCache.getListToDownload();
        Map par = null;
        FetchDownloadSession ds = null;
        log.debug("processManager: replica to download =" + ris.length);
        // Returns before the loop when already at the cap; the debug line above still runs.
        if (getCurrentSessionCount() >= getMaxSessions()) return;

        for (int i = 0; i < ris.length; i++) {
            ReplicaInfo ri = ris[i];
            if (ri.getDlst()) {
                continue;
            }
            List<PeerInfo> plist = new ArrayList<PeerInfo>();
            Iterator it = ri.getReplicaHolderList().keySet().iterator();
            while (it.hasNext()) {
                PeerInfo pi = (PeerInfo) it.next();
                boolean available = false;
                // A RuntimeException from the peer manager lookup drops this peer without stopping
                // the scan.
                try {
                    available = service.getPeerManager().getInfo(pi.getId()).isAvailable();
                } catch (RuntimeException e) {
                    continue;
                }
                int pieces = 0;
                if (!(pi.equals(service.getPeerManager().getMyInfo())) && available && !peerMaxSession.contains(pi)) {
                    // A peer qualifies if its holder entry needs asking or PieceUtils reports at
                    // least one piece to fetch from it.
                    if ((ri.getReplicaHolderList().get(pi).isNeedToAsk())
                            || (PieceUtils.getPieceToDownload(ri, pi, service.getPeerManager().getMyInfo()) > 0)) {
                        // Peers registered with the optimizer for this replica must also be ready;
                        // unregistered peers qualify directly.
                        if (getReplicaDownloadOptimizer().isRegistered(pi.getId(), ri.getRuid())) {
                            if (getReplicaDownloadOptimizer().isReady(pi.getId(), ri.getRuid())) {
                                plist.add(pi);
                            }
                        } else {
                            plist.add(pi);
                        }

                    }
                }
            }
            if (plist.size() == 0) {
                continue;
            }
            // Each eligible peer is equally likely to be chosen.
            int index = (int) (Math.random() * plist.size());
            // The same string is the lock key and the "key" given to the session.
            String key = new Long(ri.hash()).toString();
            // start session
            par = new HashMap();
            par.put("key", key);
            par.put("ri", ri);
            par.put("pi", plist.get(index));

            try {
                // checkSessionCount runs while the lock on this key is held, so two passes cannot
                // both decide for the same replica.
                boolean result = (Boolean) SystemRegistry.getLockService().execute(par, new LockHandler() {

                    public Object doSingleSynch(Map par) throws Exception {
                        Object result = null;
                        String key = (String) par.get("key");
                        //replica is locked exclusively - we can update our own data in the replica object
                        //safely.
                        boolean b;
                        if ((b = checkSessionCount(key, par))) {
                            //session started / added
                            result = Boolean.TRUE;
                        } else {
                            result = Boolean.FALSE;
                        }
                        return result;
                    }
                }, key);
                // A false result ends the whole pass; the replicas left are retried on the next
                // pass.
                if (!result) {
                    log.debug("session can't be started, sesnbr=" + getCurrentSessionCount() + ", maxses="
                            + getMaxSessions());
                    return;
                }
            } catch (AllreadyInUseException e) {
                log.debug("Replica = " + ri + " AllreadyInUseException:" + e.getMessage());
            } catch (Exception e) {
                log.error("download ri.getRuid() - multiple replicas", e);
            }
        }
    }

    @Override
    public void afterRunWorker(WorkerEvent event) {
        // Only FetchDownloadSession events remove a session; other event data is ignored.
        if (event.getData() instanceof FetchDownloadSession) {
            removeSession((FetchDownloadSession) event.getData());
            System.out.println("Remove Session");
        }
    }

    public IProgressUpdater getProgressUpdater() {
        return progressUpdater;
    }

    public OptimizerFetchReplicaAdapter getReplicaDownloadOptimizer() {
        return replicaDownloadOptimizer;
    }

    /**
     * Returns the live set, so changes by callers affect the next eligibility checks.
     */
    public Set<PeerInfo> getPeerMaxSession() {
        return peerMaxSession;
    }

}
