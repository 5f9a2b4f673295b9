package com.belmemex.p2prs.download;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;

/**
 * Progress routine for the total filter; it only reports totals to the debug log.
 */
final class DownloadProgressRoutine implements IProgressRoutine {

	
    private final static Log log = LogService.getLog(DownloadProgressRoutine.class);
    private final DownloadManagerImpl downloadManager;

    /**
     * Basic constructor with the actual download manager instance {@link DownloadManagerImpl}
     * 
     * @param downloadManager instance of the {@link DownloadManagerImpl}
     */
    DownloadProgressRoutine(DownloadManagerImpl downloadManager) {
        this.downloadManager = downloadManager;
    }

    /**
     * Returns the filter for download progress.
     * 
     * @see com.belmemex.p2prs.progress.IProgressRoutine#getFilter()
     */
    public final ProgressFilter getFilter() {
        return ProgressFilter.TOTAL_FILTER;
    }

    /**
     * Writes immediately the actual state of the entire download progress to the log output.
     * 
     * @see com.belmemex.p2prs.progress.IProgressRoutine#update(com.belmemex.p2prs.progress.ProgressInfo)
     */
    public final int update(ProgressInfo info) {

        // report the last values of the progress info if debug is enabled
        if (log.isDebugEnabled()) {
            long ts = info.getTotalSize();
            long tbt = info.getTotalBytesTransferred();
            log.debug("Total downloading progress TS|TBT|RES: " + ts + "|" + tbt + "|" + (ts - tbt));
            // Returns 1 when the state was logged and -1 when debug logging is off and nothing was
            // reported.
            return IProgressRoutine.PROGRESS_CONTINUE;
        } else {
            return IProgressRoutine.PROGRESS_QUIET;
        }
    }

}
