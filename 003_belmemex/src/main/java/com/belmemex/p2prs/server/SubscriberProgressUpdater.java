/*
 * Keeps a map from replica type key to ProgressRI, a routine paired with its ProgressInfo, and
 * applies byte deltas to these entries. updateProgressInfo adjusts the "__TOTAL_TYPE__" entry when
 * asked, and also the entry for the given type unless that type is the total key. register adds or
 * swaps a routine and, for a new key, seeds the total size from the outbound bytes in the queue;
 * unregister removes an entry by filter data. register and unregister are synchronized, while
 * getProgressRoutines returns the plain map itself to callers such as SubcriberUploadReplicas.
 */
package com.belmemex.p2prs.server;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;

import java.util.HashMap;

/**
 * 
 * The class updates replica uploading progress for a corresponding replica type and 
 * provides methods for setting progress routines 
 *
 */
public class SubscriberProgressUpdater implements IProgressUpdater {

	private final static Log log = LogService.getLog(SubscriberProgressUpdater.class);
	
	/**
	 * Keys are filter data strings, "__TOTAL_TYPE__" for the overall routine and replica type
	 * names for the others.
	 */
	private HashMap progressRoutines = new HashMap();
	
	private IReplicationService service = null;

	public SubscriberProgressUpdater(IReplicationService service) {
	    this.service = service;
	}

    /* (non-Javadoc)
     * @see com.belmemex.p2prs.progress.IProgressUpdater#getProgressRoutines()
     */
    public HashMap getProgressRoutines() {
        return progressRoutines;        
    }

    /* (non-Javadoc)
     * @see com.belmemex.p2prs.progress.IProgressUpdater#updateProgressInfo(java.lang.String, long, long, boolean)
     */
    public void updateProgressInfo(String type, long bytesToUpload, long bytesUploaded, boolean isTotal) {

        // The two updates are independent: type "X" with isTotal true updates both entries, while
        // "__TOTAL_TYPE__" with isTotal true updates the total entry once.
        if (isTotal) {
            ProgressRI totalProgressRI = (ProgressRI)progressRoutines.get("__TOTAL_TYPE__");
            updateProgressInfo(totalProgressRI, bytesToUpload, bytesUploaded);
        }

        if (!type.equals("__TOTAL_TYPE__")) {
            ProgressRI partialProgressRI = (ProgressRI)progressRoutines.get(type);
            updateProgressInfo(partialProgressRI, bytesToUpload, bytesUploaded);
        }     
    }
    
    /**
     * An utility method to update total upload progress info
     * 
     * @param bytesToUploadDelta number of bytes to be uploaded for one chunk
     * @param bytesUploadedDelta number of bytes uploaded for one chunk
     */
    private final void updateProgressInfo(ProgressRI pri, long bytesToUploadDelta, long bytesUploadedDelta) {

        // A key with no registered routine is silently ignored.
        if (pri != null) {

            ProgressInfo pi = pri.getProgressInfo();

            // Zero deltas are skipped, so a call can change only the size or only the transferred
            // count.
            if (0 != bytesToUploadDelta) {
                pi.updateTotalSize(bytesToUploadDelta);
            }

            if (0 != bytesUploadedDelta) {
                pi.updateTotalBytesTransferred(bytesUploadedDelta);
            }

            // A call with both deltas zero aligns the info instead, as happens when register finds
            // no outbound bytes in the queue.
            if (0 == bytesToUploadDelta && bytesToUploadDelta == bytesUploadedDelta) {
                pi.align();
            }

            IProgressRoutine pr = pri.getProgressRoutine();
            pr.update(pi);
        }
    }

    /* (non-Javadoc)
     * @see com.belmemex.p2prs.progress.IProgressUpdater#unregister(com.belmemex.p2prs.progress.IProgressRoutine)
     */
    public synchronized IProgressRoutine unregister(IProgressRoutine progressRoutine) {

        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(progressRoutine);
        }

        // Returns the removed routine, or null when none was registered under this filter's key.
        Object oldPri = progressRoutines.remove(progressRoutine.getFilter().getData());
        
        return oldPri != null ? 
                ((ProgressRI)oldPri).getProgressRoutine() : 
                null;         
    }

    /* (non-Javadoc)
     * @see com.belmemex.p2prs.progress.IProgressUpdater#register(com.belmemex.p2prs.progress.IProgressRoutine)
     */
    public synchronized IProgressRoutine register(IProgressRoutine progressRoutine) {

        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(progressRoutine);
        }

        IProgressRoutine oldIpr = null;

        // get filter
        String type = progressRoutine.getFilter().getData();
        
        // check the filter
        if (progressRoutines.containsKey(type)) {
            
            ProgressRI pri = (ProgressRI)progressRoutines.get(type);
            
            oldIpr = pri.getProgressRoutine();
            
            pri.setProgressRoutine(progressRoutine);

            if (log.isDebugEnabled()) {
                log.debug("Progress routine's replaced OLD|NEW: " + oldIpr + "|" + progressRoutine);
            }
            
        } else {
            ProgressRI pri = new ProgressRI(progressRoutine);
            progressRoutines.put(type, pri);      
            
            // update total size with the outbound data size in the queue
            
            String replicaType = null;
            // For the total key replicaType stays null and isTotal true; any other key passes its
            // own type and seeds only its own entry.
            boolean isTotal = true;

            if (!type.equals("__TOTAL_TYPE__")) {
                isTotal = false;
                replicaType = type; 
            }
                      
            long ts = this.service.getQueueManager().getReplicasSize(true, replicaType, null, true);
            this.updateProgressInfo(type, ts, 0, isTotal);

            if (log.isDebugEnabled()) {
                log.debug("OUTBOUND DATA SIZE IN QUEUE FOR TYPE|TS: " + type + "|" + ts);                
            }
        }

        // Null when the routine was newly added, or the replaced routine otherwise.
        return oldIpr;
    }

}
