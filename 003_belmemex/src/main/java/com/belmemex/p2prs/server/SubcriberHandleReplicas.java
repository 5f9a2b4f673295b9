/*
 * Processes a batch of replicas that a publisher sent in one HR request and replies with the same
 * message, after removing the replicas whose processing failed. Each replica's RUID is claimed in
 * a static map shared by all instances, so two sessions never process the same RUID at once. A
 * replica carrying RT data is first written to storage and queued only if that write succeeded.
 * Some insert results also dispatch events and call ReplicationServerImpl.handle. After the reply,
 * the last replica taken from the batch is dispatched once more with the sender's peer info.
 */
package com.belmemex.p2prs.server;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.StreamUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * SubcriberHandleReplicas class.
 * This is an short-living sub-process of the ReplicationServerImpl responsible for handling incoming
 * replicas from given publisher.
 *
 *
 */
public class SubcriberHandleReplicas extends BaseSubscriber
{
    private static Log log = LogService.getLog(SubcriberHandleReplicas.class);

    /**
     * Maps the string form of an RUID to the ReplicaInfo that claimed it; it is read and changed
     * only inside synchronized(startedHandleds).
     */
    private static HashMap startedHandleds = new HashMap();

    SubcriberHandleReplicas(SubscriberSession session, IReplicationService service,
                            ReplicationServerImpl replicationServer,
                            INetClient client)
    {
        super(session, service, replicationServer, client);
    }

    public void execute(String request, OutputStream out, InputStream in)
    {
        handleReplicas(request, out);
    }

    private final void handleReplicas(String request, OutputStream out)
    {
        MessagingProtocol messageProtocol = MessagingProtocol.fromHrRequest(request);
        this.getSession()._updateSessionTicker();

        if(log.isDebugEnabled()) _logDebug(log, "Replicas for handling: "+messageProtocol.getReplicas().size());

        ReplicaInfo replicaInfo = null;
        // The sender is looked up in the local peer manager by the code from the request, so its
        // liveness is this node's view of that peer.
        PeerInfo peerInfo = this.getService().getPeerManager().getInfo(messageProtocol.getPeerInfo().getCode());

        // When the peer is not alive nothing is stored or queued, yet the response below is still
        // sent.
        if (peerInfo.isAlive())
        {
            this.getSession()._updateSessionTicker();

            //Interate over all given replicas
            for(Iterator replicasIterator = messageProtocol.getReplicas().iterator(); replicasIterator.hasNext();)
            {
                this.getSession()._updateSessionTicker();

                try
                {
                    //Skip replicas whose RUID is already being handled by another session
                    synchronized (startedHandleds)
                    {
                        replicaInfo = (ReplicaInfo)replicasIterator.next();

                        // A duplicate is skipped with continue but stays in the message's replica
                        // list; the finally block still runs for it and leaves the other session's
                        // claim in place.
                        if (startedHandleds.containsKey(String.valueOf(replicaInfo.getRuid())))
                        {
                            if(log.isDebugEnabled()) _logDebug(log, "SUBSCRIBER already handled: "+replicaInfo);
                            continue;
                        }

                        startedHandleds.put(String.valueOf(replicaInfo.getRuid()), replicaInfo);
                        if(log.isDebugEnabled()) _logDebug(log, "SUBSCRIBER add to startetHandled: "+replicaInfo);
                    } // sync

                    this.getSession()._updateSessionTicker();

                    if(log.isDebugEnabled()) _logDebug(log, "SUBSCRIBER handled startet: "+replicaInfo);

                    //Got RT data for the related RUID
                    boolean hasRtData = replicaInfo.getRtData() != null;

                    if(hasRtData)
                    {
                        //Get the replica's physical file
                        File replica = this.getService().getStorageManager().getReplica(replicaInfo);
                        // The length read here is kept when a non-empty file already exists, e.g.
                        // a stored 2048-byte file is not rewritten and 2048 becomes the replica
                        // size.
                        long fileLength = replica.length();

                        this.getSession()._updateSessionTicker();

                        //Write the replica data
                        try
                        {
                            // An existing empty file is deleted so that the save below writes it
                            // again.
                            if (replica.exists() && replica.length() == 0)
                            {
                                if(log.isDebugEnabled()) log.error("RT RP already exists: "+replicaInfo.dump());
                                replica.delete();
                            }

                            if(!replica.exists())
                            {
                                // The length returned by saveReplica replaces the one read before
                                // the file existed.
                                fileLength = this.getService().getStorageManager().saveReplica(replicaInfo.getRtData(), replicaInfo, true);
                            }

                            replicaInfo.setSize(fileLength).setDlst(true);

                            this.getSession()._updateSessionTicker();
                        }
                        catch(Exception e)
                        {
                            log.error("handleReplicas()", e);

                            //Mark as not loaded
                            replicaInfo.setDlst(false);
                            // The partial file is deleted, and dlst false keeps the replica out of
                            // the queue below.
                            replica.delete();
                        }
                    }

                    this.getSession()._updateSessionTicker();

                    int result = 0;
                    IQueueManager queueManager = this.getService().getQueueManager();

                    if(hasRtData)
                    {
                        // With RT data the replica is queued only if the write succeeded;
                        // otherwise result stays 0 and the replica is removed from the reply. Only
                        // a result above 1 dispatches the event and notifies the registered
                        // handlers through the server.
                        if (replicaInfo.getDlst())
                        {
                            result = queueManager.insertInboundReplica(replicaInfo);
                            if (result > 1)
                            {
                                this.getService().getEventDispatcher().dispatchEvent(replicaInfo);
                                this.getReplicationServer().handle(replicaInfo);
                            }
                        }
                    }
                    else
                    {
                        // Without RT data the replica is queued directly, and no event is
                        // dispatched whatever the result.
                        result = queueManager.insertInboundReplica(replicaInfo);
                    }

                    // remove, if insertion failed
                    if (result == 0) replicasIterator.remove();

                    this.getSession()._updateSessionTicker();
                }
                catch(RuntimeException e)
                {
                    log.error("handleReplicas()", e);
                    // A runtime failure also drops the replica from the reply, and the finally
                    // block still releases its claim.
                    replicasIterator.remove();
                }
                finally
                {
                    synchronized (startedHandleds)
                    {
                        // The claim is released only if the map holds this very object, so a
                        // skipped duplicate never frees the RUID claimed by another session.
                        if (startedHandleds.get(String.valueOf(replicaInfo.getRuid())) == replicaInfo)
                            startedHandleds.remove(String.valueOf(replicaInfo.getRuid()));
                        if(log.isDebugEnabled()) _logDebug(log, "SUBSCRIBER remove from list: "+replicaInfo);
                    } // sync
                }
            }

            if(log.isDebugEnabled()) _logDebug(log, "Handled in-RUIDs: "+messageProtocol.getReplicas().size());
        }
        else if(log.isDebugEnabled()) _logDebug(log, "Replicas handling's skiped due to peer state: "+peerInfo);

        this.getSession()._updateSessionTicker();
        // The reply is built after the removals above, and it is sent even when the peer was not
        // alive.
        StreamUtils.sendMessage(this.getClient(), out, messageProtocol.toHrResponse());
        this.getSession()._updateSessionTicker();

        // replicaInfo holds the last replica taken from the iterator, even one that was skipped or
        // dropped; it stays null when the batch was empty or the peer was not alive.
        if(replicaInfo != null)
        {
            replicaInfo.setPeerInfo(peerInfo);
            this.getService().getEventDispatcher().dispatchEvent(replicaInfo, false);
        }
    }
}
