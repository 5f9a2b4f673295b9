/*
 * Serves a peer's download request by streaming stored replica files back over the client
 * connection, one replica at a time. uploadReplicas parses the request and adds each replica's
 * remaining bytes to the server's progress totals. It then calls upload for each replica, which
 * opens the file, skips the bytes the peer already holds, and exchanges status lines with the
 * downloader before and after sending the rest. The in and out fields hold the current connection
 * streams; after each message or line read they are closed and fetched again from the client.
 * progress passes per-chunk byte counts to the registered progress routines, and the pause between
 * chunks comes from the configured bandwidth and the session count.
 */
package com.belmemex.p2prs.server;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.config.ConfigHandler;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.querypipe.TimeoutException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Created by SubscriberSession when the request's message code is MC_DOWNLOAD_DATA; execute is the
 * entry point that session calls.
 */
public class SubcriberUploadReplicas extends BaseSubscriber {
    private static Log log = LogService.getLog(SubcriberUploadReplicas.class);

    /**
     * Holds the value returned by the most recent progress routine update call made in progress.
     */
    private int progress = IProgressRoutine.PROGRESS_CONTINUE;

    /**
     * Routine registered for the replica type now being streamed, looked up in upload before the
     * data loop; when null, progress reports only to the overall routine.
     */
    private ProgressRI progressRI = null;

    /**
     * One ProgressInfo reused for every replica; its replica info is reset before each replica so
     * detailed progress reports the file being streamed.
     */
    private ProgressInfo progressInfo = null;

    /**
     * Kept as a field so closeStream can close the open replica file from outside; upload also
     * closes it in its finally block.
     */
    private FileInputStream fin = null;

    /**
     * Current input stream of the connection; upload replaces it after every line it reads.
     */
    private InputStream in;

    /**
     * Current output stream of the connection; replaced after every status message and after the
     * data loop.
     */
    private OutputStream out;

    SubcriberUploadReplicas(SubscriberSession session,
            IReplicationService service, ReplicationServerImpl server,
            INetClient client) {
        super(session, service, server, client);

        // Created with the same buffer size that upload uses for each read chunk and for the
        // sleep-time calculation.
        progressInfo = new ProgressInfo(INetClient.DEFAULT_STREAM_BUFF_SIZE);
    }

    /* (non-Javadoc)
     * @see com.belmemex.p2prs.server.BaseSubscriber#execute(java.lang.String, java.io.OutputStream, java.io.InputStream)
     */
    @Override
    public void execute(String dl, OutputStream os, InputStream is) {

        // The streams are handed over in the order uploadReplicas expects, input before output.
        uploadReplicas(dl, is, os);
    }

    /**
     * Per-replica bookkeeping from the first pass, kept so that a failed upload can roll back the
     * progress totals of replicas that were counted but never attempted.
     */
    private class UploadManipulateData {

        private long size;
        private String type;
        /**
         * Copied from the request's replica info and passed to upload, which uses it as the peer
         * code for the assignment check and the addressee deletion.
         */
        private long makerCode;
    }

    /**
     * Perform replicas upload.
     *
     * @param request download request message
     * @param in input stream
     * @param out output stream
     */
    private final void uploadReplicas(String request, InputStream in,
            OutputStream out) {

        // With no request nothing is parsed or sent, and the streams are not stored.
        if (request == null) {
            return;
        }

        // Stored in fields because upload swaps them for fresh client streams after each exchange,
        // and the next replica must use the latest pair.
        this.in = in;
        this.out = out;

        MessagingProtocol mp = MessagingProtocol.fromDlMessage(request);

        // Refreshes the session ticker through SubscriberSession; such calls are repeated between
        // the slower steps throughout this class.
        getSession()._updateSessionTicker();

        // extract list of replicas
        Vector rps = mp.getReplicas();

        // declare and make calculations for progress utilization before uploading
        List replicas = new ArrayList();
        // umds, rps and the replicas list share indexes: replicas receives exactly one entry per
        // request replica, either a null placeholder or the queued replica, which may itself be
        // null.
        UploadManipulateData[] umds = new UploadManipulateData[rps.size()];
        long nBytesUploaded = 0;
        long nBytesRemainToUpload = 0;
        for (int i = 0; i < rps.size(); i++) {

            umds[i] = new UploadManipulateData();

            nBytesUploaded = 0;

            ReplicaInfo ri = (ReplicaInfo) rps.get(i);
            umds[i].makerCode = ri.getMakerCode();
            // Sets this node's own peer info on the replica before the storage manager resolves
            // its file, as upload does again later.
            ri.setPeerInfo(this.getService().getPeerManager().getMyInfo());
            File file = this.getService().getStorageManager().getReplica(ri); // full path replica file

            long fileSize = file.length();
            boolean fileExists = file.exists();

            // A missing or empty file gets a null placeholder to keep the indexes aligned; its
            // umds size stays 0 and its type null, so the rollback loop skips it.
            if (!fileExists || fileSize <= 0) {

                replicas.add(null);

            } else {
                
                // obtain data about the replica to be uploaded
                long rpSize = ri.getSize();                
                // Remaining bytes are the file length minus what the peer already holds. For
                // example, a 10,000-byte file with a reported size of 4,000 leaves 6,000; a
                // reported size of 0 or less counts the whole file.
                if (rpSize > 0) {
                    nBytesRemainToUpload = fileSize - rpSize;
                } else {
                    nBytesRemainToUpload = fileSize;
                }

                // retrieve the queued 'partial' replica
                ReplicaInfo partialRi = this.getService().getQueueManager().selectReplica(ri.hash());
                // selectReplica may return null when the queue has no entry for this hash; the
                // null is stored as is and passed to upload.
                replicas.add(partialRi);

                getSession()._updateSessionTicker();

                // compute info about replicas to be uploaded
                String replicaType = "__TOTAL_TYPE__";
                // With no queued replica the type stays the total key, so the progress update
                // below touches only the total routine.
                if (partialRi != null) {
                    replicaType = partialRi.getType();
                    this.progressInfo.setReplicaInfo(partialRi);
                } else {
                    this.progressInfo.setReplicaInfo(ri);
                }

                // Saved so that the rollback loop can credit exactly these bytes if an earlier
                // replica fails.
                umds[i].size = nBytesRemainToUpload;
                umds[i].type = replicaType;

                // update upload progress 
                getReplicationServer().getProgressUpdater().updateProgressInfo(replicaType, nBytesRemainToUpload, 0, true);
            }            
        }

        // upload replicas one by one
        UploadState uploadState = UploadState.UPLOADED;

        for (int idx = 0; idx < rps.size(); idx++) {

            ReplicaInfo ri = (ReplicaInfo) rps.get(idx);

            getSession()._updateSessionTicker();

            // The queued replica is taken from the index matching this replica in the first pass;
            // umds supplies the peer code.
            uploadState = upload(mp, ri, umds[idx].makerCode, (ReplicaInfo)replicas.get(idx));
            // upload has already credited its own unsent bytes. Replicas after this one were
            // counted in the first pass but will not be attempted, so their sizes are added as
            // transferred to balance the totals. For example, with sizes 100, 0 and 300 and a
            // failure on the first, index 2 gets 300 credited and index 1 is skipped.
            if (uploadState == UploadState.NOTUPLOADED) {

                // RollBack ProgressChanges
                for (int innerIdx = idx + 1; innerIdx < rps.size(); innerIdx++) {

                    // A zero size marks a missing file or a replica the peer already holds in
                    // full, neither of which was added to the totals.
                    if (umds[innerIdx].size > 0) {
                        // update upload progress 
                        String type = umds[innerIdx].type != null ? umds[innerIdx].type : "__TOTAL_TYPE__";
                        getReplicationServer().getProgressUpdater().updateProgressInfo(type, 0, umds[innerIdx].size, true);
                    }

                }

                // No further replicas are sent in this session after a failed transfer.
                break;
            }

        }
    }

    /**
     * Write this replica to peer incl. updating the transferred and total bytes
     * 
     * @param mp - message protocol
     * @param ri - replica info  
     * @param makerCode - maker code 
     * @param partialRi - 'partial' replica info 
     * @return upload state of the replica
     */
    private UploadState upload(MessagingProtocol mp, ReplicaInfo ri, long makerCode, ReplicaInfo partialRi) {

        // 1. prepare for uploading
        // 1.1 obtain basic info
        String dlstReq = null;
        String eventType = null;
        // The replica's size field is the number of bytes the peer already holds; they are skipped
        // and not sent again.
        long rpSize = ri.getSize();
        long peerCode = makerCode;
        long nBytesUploaded = 0;
        long nBytesRemainToUpload = 0;
        // Set to true only when the data loop reaches end of file, or when no bytes remain to
        // send; it drives the dlst handling and the return state.
        boolean isDownloaded = false;

        ri.setPeerInfo(this.getService().getPeerManager().getMyInfo());
        File rpFile = this.getService().getStorageManager().getReplica(ri);
        long fileSize = rpFile.length();
        // Same remaining-bytes rule as the first pass, worked out again from the current file
        // length.
        if (rpSize > 0) {
            nBytesRemainToUpload = fileSize - rpSize;
        } else {
            nBytesRemainToUpload = fileSize;
        }        

        // A replica the queue has not assigned to this peer is treated like a missing file: a
        // negative status is sent and the result is FILENOTFOUND.
        boolean isReplicaAssignedToPeer = this.getService().getQueueManager().isReplicaAssignedToPeer(ri.hash(), peerCode);
        if (!isReplicaAssignedToPeer) {
            log.debug("Replica " + ri.hash() + " was not assigned to peer " + peerCode + ". ACCESS DENIED!");
        }
        // All three conditions must hold; otherwise no file is opened and the negative-status
        // branch runs.
        boolean isUploadable = (rpFile.exists() && fileSize > 0 && isReplicaAssignedToPeer);

        try {
            if (log.isDebugEnabled()) {
                _logDebug(log, "SUBSCRIBER upload startet: " + ri);
            }

            if (isUploadable) {

                if (log.isDebugEnabled()) {
                    _logDebug(log, "{ Uploading: " + ri.dump());
                }

                // Opened into the field so closeStream can interrupt a transfer from another
                // caller.
                fin = new FileInputStream(rpFile.getPath());

                getSession()._updateSessionTicker();

                // 1.2 skip previously uploaded data
                long nSkipped = fin.skip(rpSize);

                // A shortfall is only logged; streaming goes on from wherever the skip stopped.
                if (nSkipped < rpSize) {// log in case wrong data rcvd from party
                    log.error("session:" + getSession().getSessionId()
                            + " >" + "wrong skipped size! skipped=" + nSkipped
                            + " rpSize=" + rpSize);
                }

                // 1.3 update upload progression 
                ReplicaInfo oriRi = partialRi;

                getSession()._updateSessionTicker();

                String eventProgressType = "__TOTAL_TYPE__";

                if (oriRi != null) {
                    eventProgressType = oriRi.getType();

                    this.progressInfo.setReplicaInfo(oriRi);

                } else {
                    this.progressInfo.setReplicaInfo(ri);
                }

                eventType = eventProgressType;
                // The routine is looked up by the replica type just set in progressInfo; it stays
                // null if no routine is registered for that type.
                this.progressRI = (ProgressRI)getReplicationServer().getProgressUpdater().getProgressRoutines().get(progressInfo.getReplicaType());                
                
                // 2. let downloader know that it can continue, i.e. OK to download bytes remaining
                StreamUtils.sendMessage(this.getClient(), out, mp.toStatusMessage(true, null));
                out.close();
                out = this.getClient().getOutputStream();

                getSession()._updateSessionTicker();

                if (log.isDebugEnabled()) {
                    _logDebug(log, "Uploading ... " + ri);
                }

                // 3. upload remaining bytes to downloader
                int nBytesRead = 0;

                byte[] buffer = new byte[INetClient.DEFAULT_STREAM_BUFF_SIZE];

                // When the peer's size equals the file length nothing is left to send, so the
                // ready handshake and the data loop are skipped and the replica counts as
                // downloaded.
                if (rpSize != fileSize) {

                    String dl = null;

                    @SuppressWarnings("deprecation")
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(in));

                    // The downloader sends one line before the data flows; only its presence is
                    // checked. A null line throws TimeoutException, which leaves this try block
                    // before the finish exchange.
                    dl = br.readLine();

                    if (dl == null) {
                        throw new TimeoutException(
                                "response is null - Read timeout exception");
                    } else {
                        in.close();

                        in = this.getClient().getInputStream();
                    }

                    if (log.isDebugEnabled()) {
                        // to synchronize the uploader to be sure download side is ready to dl next block
                        _logDebug(log,
                                "synchronize uploader before writing");
                    }

                    try {
                        // Each chunk is written and flushed, counted, reported to progress, and
                        // followed by a throttling pause, until read returns -1.
                        while ((nBytesRead = fin.read(buffer)) != -1) {

                            _logDebug(log,
                                    "start write data");

                            getSession()._updateSessionTicker();

                            _logDebug(log,
                                    "Before write. nBytesRemainToUpload "
                                    + nBytesRemainToUpload + " nBytesUploaded "
                                    + nBytesUploaded + ", n=" + nBytesRead);

                            out.write(buffer, 0, nBytesRead);
                            out.flush();

                            // Running total for this replica, passed to progress with the size of
                            // the current chunk.
                            nBytesUploaded += nBytesRead;

                            if (log.isDebugEnabled()) {
                                _logDebug(log,
                                        "SUBSCRIBER for replica: " + ri
                                        + " nBytesRemainToUpload "
                                        + nBytesRemainToUpload
                                        + " nBytesUploaded " + nBytesUploaded);
                            }

                            // 4. add to upload total progression 
                            this.progress(nBytesUploaded, nBytesRead);

                            // 5. calculate pause time
                            try {
                                _logDebug(log,
                                        "sleep calculated time - begin");
                                // The pause is recalculated for every chunk, so a change in
                                // session count or bandwidth setting applies during a transfer.
                                Thread.sleep(calculateUploadSleepTime());
                                _logDebug(log,
                                        "sleep calculated time - end");
                            } catch (InterruptedException e) {
                                // The interrupt flag is restored before rethrowing; the
                                // surrounding catch then ends the loop with isDownloaded still
                                // false.
                                Thread.currentThread().interrupt();
                                throw e;
                            }

                        }
                        // Reached only after read returned -1, that is, after the whole remaining
                        // file was written.
                        isDownloaded = true;
                    } catch (Throwable t) {
                        _logDebug(log,
                                "In case of exception. nBytesRemainToUpload "
                                + nBytesRemainToUpload + " nBytesUploaded "
                                + nBytesUploaded + ", n=" + nBytesRead);

                        log.error("session:" + getSession().getSessionId()
                                + " >" + "Uploading ERR|RP: " + t.getMessage()
                                + "|" + ri, t);
                    }

                    // The data stream is closed and replaced before the status exchange that
                    // follows.
                    out.close();

                    out = this.getClient().getOutputStream();
                } else {
                    isDownloaded = true;
                }
                                
                // 6. obtain response from downloader with DL Finish message
                long tmStart = System.currentTimeMillis();

                if (log.isDebugEnabled()) {
                    _logDebug(log, "Uploading's finished, waiting DLST ...");
                }

                dlstReq = null;
                try {
                    // The finish line is read only while the client connection is still open.
                    if (dlstReq == null && !this.getClient().isClosed()) {
                        @SuppressWarnings("deprecation")
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(in));
                        // The downloader's finish line; mp.getStatus parses its status further
                        // down.
                        dlstReq = br.readLine();
                        if (dlstReq == null) {
                            throw new TimeoutException(
                                    "response is null - Read timeout exception");
                        } else {
                            in.close();
                            in = this.getClient().getInputStream();
                        }
                    }
                } catch (Throwable t) {
                    log.warn("session:" + getSession().getSessionId()
                            + " >" + "Waiting dlst, ERR|RP|TMOUT: "
                            + t.getMessage() + "|" + ri + "|" + (System
                            .currentTimeMillis()
                            - tmStart));
                }

                if (log.isDebugEnabled()) {
                    _logDebug(log, "DLST Status: " + dlstReq);
                }

                // The acknowledgement goes out only when the data loop completed and a finish line
                // arrived.
                if (isDownloaded && dlstReq != null) {                    
                    if (log.isDebugEnabled()) {
                        // to synchronize the uploader to be sure download side is ready
                        _logDebug(log, "downloader session synchro: DLST is not null, replica isDownloaded=true, let us synchronize with downloader session");
                    }
                    StreamUtils.sendMessage(this.getClient(), out, mp.toStatusMessage(true, null));
                    out.close();
                    out = this.getClient().getOutputStream();

                    if (log.isDebugEnabled()) {
                        // to synchronize the uploader to be sure download side is ready
                        _logDebug(log, "downloader session synchro: OK");
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        _logDebug(log, "downloader session SKIP synchro: DLST is " + ((dlstReq == null) ? "null" : "not null") + 
                                ", replica isDownloaded=" + isDownloaded + 
                                ", skip synchronize with downloader session");
                    }
                }

                if (log.isDebugEnabled()) {
                    // to synchronize the uploader to be sure download side is ready to dl next block
                    _logDebug(log, "synchronize uploader");
                }

                // The addressee row is deleted only when the downloader's finish line reports a
                // positive status.
                if (((isDownloaded && dlstReq != null)) && mp.getStatus(dlstReq)) {

                    if (log.isDebugEnabled()) {
                        _logDebug(log, "SUBSCRIBER upload done: "
                                + ri);
                    }

                    // delete from addressee table
                    int n = this.getService().getQueueManager().deleteAddressee(ri, peerCode);

                    log.debug("session:" + getSession().getSessionId()
                            + " >" + "Deleting from adressee, " + n
                            + " records deleted");

                }

            } // if (uploadable) {
            else {
                // replica is not uploaded because it is missing or not assigned to the peer
                log.warn("session:" + getSession().getSessionId()
                        + " >" + "replica " + ri + " does not upload because !Exists: " + rpFile.getPath());

                // inform the downloader party that the replica will not be uploaded

                StreamUtils.sendMessage(this.getClient(), out, mp.toStatusMessage(false, null));
                out.close();

                out = this.getClient().getOutputStream();

            }


            @SuppressWarnings("deprecation")
			BufferedReader bf = new BufferedReader(new InputStreamReader(in));

            // One more line is read on every path that reaches here, including the unuploadable
            // branch; a null line throws TimeoutException.
            String dl2 = bf.readLine(); // to synchronize

            if (dl2 == null) {
                throw new TimeoutException(
                        "Returned null during initial cycle synchro, m.b. timeout");
            } else {
                in.close();
                in = this.getClient().getInputStream();
            }

            // remove outbound replicas from the queue
            if (isUploadable && isDownloaded && dlstReq != null && mp.getStatus(dlstReq)) {

                System.out.println("session:" + getSession().getSessionId() + " >" + "Going to remove outbound replicas from the queue");

                int rowsRemoved = this.getService().getQueueManager().removeTransferredReplicas();

                System.out.println("session:" + getSession().getSessionId() + " >" + rowsRemoved + " outbound replicas were removed from the queue");
            }

        } catch (Exception e) {
            log.error("session:" + getSession().getSessionId() + " >"
                    + "uploadReplicas()", e);
        } finally {

            getSession()._updateSessionTicker();

            // Closes the replica file in every path.
            StreamUtils.closeInputStream(fin);
        }

        // synchronize
        if (ri != null && isDownloaded) {
            ri.setDlst(true);
            this.getReplicationServer().handle(ri);
        }

        getSession()._updateSessionTicker();

        _logDebug(log, "Reached the end of upload: nBytesRemainToUpload="
                + nBytesRemainToUpload + ", nBytesUploaded=" + nBytesUploaded);

        // Bytes counted but never sent are credited as transferred so the totals balance. For
        // example, 6,000 remaining with a failure after 4,096 credits 1,904; an unassigned but
        // existing 5,000-byte file with a reported size of 0 credits all 5,000.
        if (nBytesRemainToUpload > nBytesUploaded) {
            String type = eventType == null ? "__TOTAL_TYPE__" : eventType;
            this.getReplicationServer().getProgressUpdater().updateProgressInfo(
                    type, 0, (nBytesRemainToUpload - nBytesUploaded), true);
        }

        // calculate return status
        UploadState ret = isDownloaded ? UploadState.UPLOADED : 
                                        ( isUploadable ? UploadState.NOTUPLOADED : UploadState.FILENOTFOUND );

        return ret;
    }

    /**
     * Result of one replica's upload; uploadReplicas stops on NOTUPLOADED only.
     */
    private enum UploadState {
        UPLOADED,
        NOTUPLOADED,
        FILENOTFOUND
    }
    
    /**
     * Fire upload progress. Both total progress and item progress
     * 
     * @param totalBytesTransferred Total number of transferred bytes
     * @param streamBytesTransferred Number of stream bytes being transferred
     */
    protected final void progress(long totalBytesTransferred,
            long streamBytesTransferred) {

        // Type-specific reporting happens only when a routine is registered for the current
        // replica's type.
        if (progressRI != null) {

            IProgressRoutine pr = progressRI.getProgressRoutine();
            // The filter level is a bitmask; the two checks below are independent, so both can run
            // for one chunk.
            int filter = pr.getFilter().getLevel();

            // level bit 2: progress of this upload
            if ((filter & ProgressFilter.DETAILED_PROGRESS) > 0) {

                // Detailed progress reports the shared per-replica info with the cumulative byte
                // count and the size of this chunk.
                progressInfo.setTotalBytesTransferred(totalBytesTransferred);
                progressInfo.setStreamBytesTransferred(streamBytesTransferred);

                progress = pr.update(progressInfo);
            }

            // level bit 1: accumulated progress of the routine
            if ((filter & ProgressFilter.TOTAL_PROGRESS) > 0) {

                // Total progress advances the routine's own accumulated info by the chunk size.
                ProgressInfo itemProgressInfo = progressRI.getProgressInfo();
                itemProgressInfo.updateTotalBytesTransferred(streamBytesTransferred);
                itemProgressInfo.setStreamBytesTransferred(streamBytesTransferred);
                
                progress = pr.update(itemProgressInfo);
            }
        }

        // fire the overall progress       
        ProgressRI pri = (ProgressRI)this.getReplicationServer().getProgressUpdater().getProgressRoutines().get(ProgressFilter.TOTAL_FILTER.getData());
        if (pri != null) {
            ProgressInfo itemProgressInfo = pri.getProgressInfo();
            itemProgressInfo.updateTotalBytesTransferred(streamBytesTransferred);
            itemProgressInfo.setStreamBytesTransferred(streamBytesTransferred);
        
            progress = pri.getProgressRoutine().update(itemProgressInfo); 
        }
    }

    /**
     * Called through SubscriberSession.closeStreams; closes the replica file and both client
     * streams, ignoring any failure in the close calls.
     */
    public void closeStream() {

        StreamUtils.closeInputStream(fin);

        if (this.getClient() != null) {

            try {
                StreamUtils.closeInputStream(this.getClient().getInputStream());
            } catch (Exception e) {
            } catch (Throwable e) {
            }

            try {
                StreamUtils.closeOutputStream(this.getClient().getOutputStream());
            } catch (Exception e) {
            } catch (Throwable e) {
            }

        } // if
    }
    
    private long calculateUploadSleepTime() {

        // The configured value is multiplied by 1024 to give bytes per second; for example, 64
        // gives 65,536.
        final int uploadRate = ConfigHandler.getInstance().getUploadMaxBandwidth() * 1024; // bytes per second
        int nTotalSessions = this.getReplicationServer().getCurrentSessionCount();

        // The rate is shared across the current session count, and the chunk size is the read
        // buffer size; the result is the pause in milliseconds taken after each chunk.
        long uploadSleepTime = SubscriberSession.calculateSleepTime(uploadRate, 
                                                                    nTotalSessions, 
                                                                    INetClient.DEFAULT_STREAM_BUFF_SIZE);
        
        if (log.isDebugEnabled()) {
            log.debug("session:" + getSession().getSessionId() + 
                    " >" + "SUBSCRIBER - upload sleep:" + uploadSleepTime + " ms");
        }

        return uploadSleepTime;
    }

}
