/*
 * Accepts a batch of replica announcements from a remote peer and feeds each replica into the
 * local inbound queue. handleReplicas parses the request and checks that the sender is alive. For
 * each replica it claims the hash in the shared startedHandleds map, saves real-time data to
 * storage, inserts the replica into the queue manager and dispatches events. Replicas that are
 * already claimed are skipped. removeFromHandleList releases a claim when the insert returns 0 or
 * a runtime exception occurs, so that replica can be handled again later.
 */
package com.belmemex.p2prs.channel;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class SubcriberHandleReplicas {

    private static Log log = LogService.getLog(SubcriberHandleReplicas.class);

    private final IReplicationService        service;
    /**
     * Static and shared by all instances. A hash present in the map means that replica is being
     * handled or has been handled. Values are always null; only the keys matter.
     */
    private static HashMap<Long, ReplicaInfo> startedHandleds = new HashMap<Long, ReplicaInfo>();

    public SubcriberHandleReplicas(IReplicationService servicePtr) {
        this.service = servicePtr;
    }

    public MessagingProtocol handleReplicas(String data) throws IOException {
        MessagingProtocol replicaRequest = MessagingProtocol.fromHrRequestFMA(data);
        if (log.isDebugEnabled()) {
            log.debug("Replicas for handling: " + replicaRequest.getReplicas().size());
        }
        ReplicaInfo replicaInfo = null;
        PeerInfo remotePeerInfo = null;
        try {
            // If the sender cannot be resolved, the request is returned untouched and no replica
            // is processed.
            remotePeerInfo = service.getPeerManager().getInfo(replicaRequest.getPeerInfo().getCode());
        } catch (Exception e) {
            log.error("SubcriberHandleReplicas.handleReplicas for peer:"+ replicaRequest.getPeerInfo().getCode(), e);
            log.debug("SubcriberHandleReplicas.handleReplicas for peer:"+ replicaRequest.getPeerInfo().getCode(), e);
            return replicaRequest;
        }

        if (remotePeerInfo.isAlive()) {
            Iterator<ReplicaInfo> replIterator = replicaRequest.getReplicas().iterator();
            while (replIterator.hasNext()) {
                try {
                    // The check and the claim happen under one lock, so two concurrent requests
                    // cannot both start the same replica.
                    synchronized (startedHandleds) {

                        replicaInfo = replIterator.next();
                        if (startedHandleds.containsKey(replicaInfo.hash())) {
                            if (log.isDebugEnabled()) {
                                log.debug("SUBSCRIBER already handled: " + replicaInfo);
                            }
                            continue;
                        } else {
                            startedHandleds.put(replicaInfo.hash(), null);
                            if (log.isDebugEnabled()) {
                                log.debug("SUBSCRIBER add to startetHandled: " + replicaInfo);
                            }
                        }
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("SUBSCRIBER handled startet: " + replicaInfo);
                    }

                    // A real-time replica carries its data in RtData and is written to storage
                    // here. Any other replica is only inserted into the queue.
                    final boolean isRT = replicaInfo.getRtData() != null;
                    if (isRT) {
                        File replica = service.getStorageManager().getReplica(replicaInfo);
                        long sizeOfReplica = replica.length();

                        // For log
                        if (log.isDebugEnabled()) {
                            log.debug("SUBSCRIBER Getting Real-time replica: " + replicaInfo + " with size = " + replicaInfo.getLSize());
                        }

                        try {
                            // A zero-length file is treated as a leftover and deleted so it is
                            // written again below. A non-empty existing file is kept, and its
                            // length is used as the size.
                            if (replica.exists() && replica.length() == 0) {
                                if (log.isDebugEnabled())
                                    log.error("RT RP already exists: " + replicaInfo.dump());
                                if (!replica.delete()) {
                                    throw new IllegalStateException("Was unable to delete file - " + replica.getAbsolutePath());
                                }
                            }

                            if (!replica.exists()) {
                                if (log.isDebugEnabled()) {
                                    log.debug("SUBSCRIBER Saving real-time replica: " + replicaInfo + " with size = " + replicaInfo.getLSize());
                                }
                                sizeOfReplica = service.getStorageManager().saveReplica(replicaInfo.getRtData(), replicaInfo, true);
                            }
                            // The size is replaced only by a positive value, so an empty save
                            // keeps the announced size.
                            if (sizeOfReplica > 0)
                                replicaInfo.setSize(sizeOfReplica);
                            replicaInfo.setDlst(true);
                        } catch (Exception e) {
                            log.error("handleReplicas()", e);
                            replicaInfo.setDlst(false);
                            replica.delete();
                        }
                    }
                    int ret = 0;
                    IQueueManager queueManager = service.getQueueManager();
                    if (isRT) {
                        if (replicaInfo.getDlst()) {
                            ret = queueManager.insertInboundReplicaFMA(replicaInfo);
                            // For a real-time replica the event is dispatched only when the insert
                            // returns more than 1.
                            if (ret > 1) {
                                service.getEventDispatcher().dispatchEvent(replicaInfo);
                                if (log.isDebugEnabled()) {
                                    log.debug("SUBSCRIBER Hanle real-time replica: " + replicaInfo + " with size = " + replicaInfo.getLSize());
                                }
                            }
                        }
                    } else {
                        ret = queueManager.insertInboundReplicaFMA(replicaInfo);
                    }

                    // A return of 0 from the queue releases the claim, so a later announcement of
                    // the same replica is processed again.
                    if (ret == 0)
                        removeFromHandleList(replicaInfo);
                    
                } catch (RuntimeException rEx) {
                    removeFromHandleList(replicaInfo);
                    log.error("handleReplicas()", rEx);
                }
            }

            if (log.isDebugEnabled())
                log.debug("Handled in-RUIDs: " + replicaRequest.getReplicas().size());
        } else {
            if (log.isDebugEnabled())
                log.debug("Replicas handling's skiped due to peer state: " + remotePeerInfo);
        }

        // replicaInfo holds the last replica taken from the iterator, so only that replica gets
        // the sender's PeerInfo and the extra event. If the peer is not alive or the batch is
        // empty, replicaInfo is still null and nothing is dispatched.
        if (replicaInfo != null) {
            replicaInfo.setPeerInfo(remotePeerInfo);
            service.getEventDispatcher().dispatchEvent(replicaInfo, false);
        }

        return replicaRequest;
    }

    public void removeFromHandleList(ReplicaInfo replicaInfo) {
        synchronized (startedHandleds) {
            startedHandleds.remove(replicaInfo.hash());
            if (log.isDebugEnabled()) {
                log.debug("SUBSCRIBER remove from list: " + replicaInfo);
            }
        }
    }

}
