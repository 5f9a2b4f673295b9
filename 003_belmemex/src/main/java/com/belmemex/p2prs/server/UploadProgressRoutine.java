/*
 * Default total-type progress routine: its filter is TOTAL_FILTER, and update only logs the total
 * size, the bytes transferred and the remainder at debug level. It returns 1 when debug logging is
 * enabled and -1 otherwise.
 */
package com.belmemex.p2prs.server;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;

/**
 * <code>UploadProgressRoutine</code>. Default implementation of IProgressRoutine
 * that logs the total uploading progress.
 */
final class UploadProgressRoutine implements IProgressRoutine {

    private final static Log log = LogService
            .getLog(UploadProgressRoutine.class);    
    

    @SuppressWarnings("unused")
    private final ReplicationServerImpl UploadProgressRoutine;

    UploadProgressRoutine(ReplicationServerImpl replicationServer) {
        this.UploadProgressRoutine = replicationServer;
        log.debug("CTOR for UploadProgressRoutine()");
    }

    /* (non-Javadoc)
     * @see com.belmemex.p2prs.progress.IProgressRoutine#getFilter()
     */
    public final ProgressFilter getFilter() {
        // The filter's data is the key under which SubscriberProgressUpdater.register stores this
        // routine.
        return ProgressFilter.TOTAL_FILTER;
    }

    /* (non-Javadoc)
     * @see com.belmemex.p2prs.progress.IProgressRoutine#update(com.belmemex.p2prs.progress.ProgressInfo)
     */
    public final int update(ProgressInfo pi) {

        int res = -1;

        if (log.isDebugEnabled()) {
            long TS = pi.getTotalSize();
            long TBT = pi.getTotalBytesTransferred();
            // The remainder is the total size minus the bytes transferred; for example, 10,000 and
            // 6,000 give 4,000.
            long tbr = TS - TBT;

            log.debug("Total uploading progress TS|TBT|RES: " + TS + "|"
                    + TBT + "|" + tbr);

            // The result is 1 only on this debug path; otherwise the initial -1 is returned.
            res = 1;
        }

        return res;
    }

}
