package com.belmemex.p2prs.download;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.fetch.ReplicaCache;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps one ProgressRI per filter data string; "__TOTAL_TYPE__" is the key of the total routine.
 * Updates for a filter with no registered routine are dropped.
 */
public class DownloadProgressUpdater implements IProgressUpdater {
	
	
    private final static Log log = LogService.getLog(DownloadProgressUpdater.class);

    /**
     * Hash map holding elements of {@link ProgressRI}
     */
    private HashMap progressRoutines = new HashMap();
    
    /**
     * The last instance of the {@link IReplicationService core engine}
     */
    private IReplicationService service = null;

    /**
     * Basic constructor with a given service instance
     * 
     * @param service given service instance
     */
    public DownloadProgressUpdater(IReplicationService service) {

        this.service = service;
    }
    
    /**
     * Returns the reference of the progress routines map.
     */
    public HashMap getProgressRoutines() {

        return progressRoutines;
    }

    /**
     * Updates the progress information for the given filter with the input values. The total data
     * will also be updated if the corresponding flag is set.
     * 
     * @param filterData ProgressFilter in a data form
     * @param totalSize value to add to the actual total size counter for the current filter
     * @param bytesTransferred value to add to the actual bytes transferred counter for the current
     *            filter
     * @param updateTotal flag to update entire transfer data, not the only one for the current
     *            filter
     */
    public synchronized void updateProgressInfo(String filterData, long totalSize,
            long bytesTransferred, boolean updateTotal) {

        // LOAD THE ROOT PROGRESS ROUTINE REPRESENTS THE TOTAL PROGRESS FILTER,
        // SUM _ALL FILE INSTANCES DURING DOWNLOADING PROCESS FOR THIS REF
        if (updateTotal) {
            // UPDATE THE TOTAL ROUTINE
            updateProgressInfo((ProgressRI) this.progressRoutines
                    .get("__TOTAL_TYPE__"), totalSize, bytesTransferred);
        }
        // UPDATE THE INPUT ONE, IF NECESSARY
        if (!filterData.equals("__TOTAL_TYPE__")) {
            // The total key is skipped here, so when updateTotal is also set the total routine is
            // updated only once.
            updateProgressInfo((ProgressRI) this.progressRoutines.get(filterData), totalSize,
                    bytesTransferred);
        }
    }

    /**
     * Updates the progress info related to the given instance of the {@link ProgressRI} with the
     * new input values.
     * 
     * @param routineInfo routine information that included the progress info will updated
     * @param totalSize value to add to the actual total size counter for the current filter
     * @param bytesTransferred value to add to the actual bytes transferred counter for the current
     *            filter
     */
    private final void updateProgressInfo(ProgressRI routineInfo, long totalSize,
            long bytesTransferred) {

        // THE RI WAS ALREADY REGISTERED ?
        if (routineInfo != null) {
            // TAKE THE PROGRESS FACTS CONTENTS TO IN-/DECREMENT
            ProgressInfo info = routineInfo.getProgressInfo();

            /*** IN-/DECREMENT THE VALUES, INCREMENT FOR REMOVED REPLICA ****/
            // update total size
            if (0 != totalSize) {
                // The values are deltas and may be negative; a zero delta leaves the counter
                // unchanged.
                info.updateTotalSize(totalSize);
            }

            // update transferred bytes
            if (0 != bytesTransferred) {
                info.updateTotalBytesTransferred(bytesTransferred);
            }
            // CHECK FOR POSSIBLE CORRECTIONS IN A SINGLE TRANSACTIO
            if (0 == totalSize && totalSize == bytesTransferred) {
                // DECREMENT & CHECK DECREMENTED VALUE
                long remainingSize = (info.getTotalSize() - info.getTotalBytesTransferred());

                // WE HAVE NOT DOWNLOADED SO FAR FOR THIS RI ?
                if (remainingSize <= 0) {
                    // A call with both deltas zero rebases the counters to the remaining size:
                    // total 1000 and transferred 400 become total 600 and transferred 0; if
                    // transferred is at least the total, total becomes 0. The routine's update is
                    // still called.
                    info.setTotalSize(0);
                } else {
                    // THE TOTAL SIZE WILL BE EQUAL TO THE REMAINING SIZE
                    info.setTotalSize(remainingSize);
                }
                // THERE IS NO TRANSFERRED BYTES, SET IT TO ZERO
                info.setTotalBytesTransferred(0);
            }

            // UPDATE THE PROGRESS ROUTINE INFO
            routineInfo.getProgressRoutine().update(info);
        }
    }

    /**
     * Unregisters the presented progress routine and returns it.
     * 
     * @param route progress routine refer to unregister
     */
    public synchronized IProgressRoutine unregister(IProgressRoutine route) {

        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(route);
        }
        // Returns null when no routine was registered for this filter.
        Object ri = this.progressRoutines.remove(route.getFilter().getData());
        return ri == null ? null : ((ProgressRI) ri).getProgressRoutine();
    }

    
    /**
     * Registers the new routine that will be informed after every download status change, the new
     * routine will be used by the next download session newly started.
     * 
     * @param route new routine object which implements the interface
     *            {@link com.belmemex.p2prs.progress.IProgressRoutine}
     */
    public synchronized IProgressRoutine register(IProgressRoutine route) {

        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(route);
        }

        // Stays null for a first registration; only a replacement returns the previous routine.
        IProgressRoutine oldRoute = null;
        String filterData = route.getFilter().getData();

        // FIRST - CHECK THE PROGRESS ROUTINES VECTOR, IF THE PROGRESS
        // ROUTINE ALREADY REGISTERED FOR A PEER
        if (!this.progressRoutines.containsKey(filterData)) {
            // PREPARE RI FOR NEW ROUTINE TO REGISTER
            ProgressRI ri = new ProgressRI(route);
            // INSERT NEW ROUTINE
            this.progressRoutines.put(filterData, ri);

        	String peerFilterData = null;
        	// For the total filter the peer filter stays null and the seeding updates the total
        	// routine; any other filter seeds only its own routine.
        	boolean updateTotal = filterData.equals("__TOTAL_TYPE__");
        	if(!updateTotal)
            	peerFilterData = filterData;

            // take the transfers for the filter
            List inRepliList = this.service.getQueueManager()
                    .getReplicasList(false, peerFilterData, null);
            
            ReplicaInfo rc = null;
            // Each replica adds its not yet downloaded size to the new routine's total; replicas
            // missing from ReplicaCache add nothing.
            long bytesLeft = 0;
            PeerInfo pi = null;
            // add the not yet downloaded size of each transfer to the progress
            for (Iterator iterator = inRepliList.iterator(); iterator.hasNext();) {
                // DERIVE REPLICA FACTS FROM THE ONLY REPLI
                ReplicaInfo repli = (ReplicaInfo) iterator.next();

                // FIND THE CONCERNED PEER INFO
                boolean knownPeer = true;
                try {
                    // A peer code the manager cannot resolve throws; knownPeer then keeps the
                    // stale pi from an earlier replica from being used.
                    pi = this.service.getPeerManager().getInfo(repli.getPeerInfo().getCode());
                } catch (Exception ex) {
                    // SAFELY SKIP THE ITERATION STEP
                    knownPeer = false;
                    if (log.isDebugEnabled()) {
                        log.debug("Outbound replica to unknown peer | " + repli
                                + " | Skipping.");
                    }
                }
                // EVEN THE NOT NULL PEER CAN HAVE UNSET P2P ID, CHECK
                if (knownPeer && pi != null && pi.getId() != null) {
                    // FIND THE REFERENCE FOR THE CACHED REPLICA INFO FOR CURRENT PEER
                    rc = ReplicaCache.getById(pi.getId(), repli.getRuid());
                    // RI CAN BE NOT YET EXISTS IN CACHE
                    if (rc != null) {
                        // HOW MUCH HAS NOT BEEN DOWNLOADED YET ?
                        bytesLeft = rc
                                .getNotDownloadSize(this.service.getPeerManager().getMyInfo());
                        // UPDATE THE PROGRESS ROUTINE
                        updateProgressInfo(filterData, bytesLeft, 0, updateTotal);
                    }
                }
            }
        } else {
            // On replacement the counters are kept and only the routine is swapped; no seeding is
            // done.
            ProgressRI ri = (ProgressRI) this.progressRoutines.get(filterData);
            // REPLACE ROUTINES
            oldRoute = ri.getProgressRoutine();
            // SET THE CURRENT ONE FROM THE PARAMETER
            ri.setProgressRoutine(route);

            if (log.isDebugEnabled()) {
                log.debug("Progress routine's replaced OLD|NEW: " + oldRoute + "|" + route);
            }

        }

        return oldRoute;
    }
    
}
