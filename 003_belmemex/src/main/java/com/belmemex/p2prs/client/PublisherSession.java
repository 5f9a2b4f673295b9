/*
 * Runs the publishing of one message to one peer on behalf of ReplicationClientImpl. startSession
 * checks that a peer, a protocol and a running state are all present, calls handle to deliver the
 * message, then clears both fields and enqueues a marker replica to the queue manager. handle
 * sends replica messages over the queue manager's shared control channel, and sends every other
 * message over a new client socket, waiting for one status line in reply. Only peer registration
 * messages are retried: up to three attempts, with a 30 second pause after each failure.
 */
package com.belmemex.p2prs.client;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.query.QueryResponse;
import com.belmemex.p2ptl.socket.TLSocketException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * This class make read/write operations into stream.
 * 
 */
public final class PublisherSession extends Session {

    private static Log log = LogService.getLog(PublisherSession.class);

    private Exception exception = null;

    // peer information
    volatile PeerInfo peerInfo = null;

    private IReplicationService service = null;

    volatile MessagingProtocol protocol = null;

    private ReplicationClientImpl replicationClient = null;

    private QueryResponse ctrlChannel = null;
    
    private final String queueManagerQRSync = new String("queueManagerQRSync");

    /**
     * Package-private, so sessions are built only inside this package, as
     * ReplicationClientImpl.createNewSession does from the peer and protocol handed to publish.
     */
    PublisherSession(IReplicationService service, ReplicationClientImpl publisher, PeerInfo peerInfo, MessagingProtocol protocol) {

        this.service = service;

        this.replicationClient = publisher;

        this.peerInfo = peerInfo;

        this.protocol = protocol;
    }

    /**
     * implementation of start session.
     */
    @Override
    protected void startSession() throws Exception {

	    // The marker is built before the checks but enqueued only on the handling path, and both
	    // its replica value and its peer code are -1.
	    ReplicaInfo resource = ReplicaInfo.valueOf(-1L);
        resource.getPeerInfo().setCode(-1L);

        // When either field is null or the session is not running, nothing is sent or enqueued and
        // the fields are left as they were.
        if ((peerInfo == null) || (protocol == null) || (!isRunning())) {

            if (log.isDebugEnabled()) {
                _logDebug(log, "} doAsynchron() - wrong peer or protocol");
            }

        } else {

            // Running state is tested again here; if it changed after the first test the message
            // is skipped, but the fields are still cleared and the marker still enqueued.
            if (isRunning()) {

                // A PublishException from a socket or IO failure leaves both handle and
                // startSession, so the fields stay set and no marker is enqueued.
                handle();
            }

            // Clearing peerInfo and protocol means a second startSession on this object takes the
            // early branch and does nothing.
            peerInfo = null;

            protocol = null;

            // enqueue event with peer code -1
            service.getQueueManager().enqueueEvent(resource);
        }

        return;
    }

    /*
     * Handle read/write operation into stream. 
     */
    private final void handle() {

        String backLine = null;

        short messageCode = -1;

        // The code is read once and picks both the transport and the retry policy for every
        // attempt.
        messageCode = protocol.getMessageCode();

        _actualizeSessionTicker();

        if (log.isDebugEnabled()) {
            _logDebug(log, "PUBLISHING MSG|PEER: " + messageCode + "|" + peerInfo);
        }

        Exception exp = null;

        // At most three attempts; only the MC_REGISTER_PEER branch below lets the loop go on after
        // a failure, and every other outcome ends it on the first pass.
        for (int i = 0; i < 3; i++) {

            if (log.isDebugEnabled()) {
                _logDebug(log, "PUBLISHING ATTEMPT|MSG|PEER: " + i + "|" + messageCode + "|" + peerInfo);
            }

            // reinitialize
            exp = null;

            StringBuffer buffer = null;
            try {

                // The message is fetched from the protocol again on each attempt.
                buffer = protocol.getMessage();

                if (log.isDebugEnabled()) {
                    _logDebug(log, "Publish: replicas with size=" +
                            buffer.toString().length());
                }

                // message code 10: replica message, sent over the control channel
                if (messageCode == MessagingProtocol.MC_HANDLE_REPLICA) {
                    QueryResponse controlChannelClient = service.getQueueManager().getControlChannelClient();
                    // Keeps makeQuery and the following sendQuery together; the lock object
                    // is the shared control channel client.
                    synchronized (controlChannelClient) {
                        controlChannelClient.makeQuery(buffer.toString().getBytes());
                        // Sends to the peer id with a 5000 ms timeout; backLine is never assigned
                        // on this path, so it stays null.
                        controlChannelClient.sendQuery(peerInfo.getId(), 5000L);
                        if (log.isDebugEnabled())
                            log.debug("PUBLISHER Replica message was sent to : " + peerInfo.getLCode());
                    }
                } else {

                    // Each attempt opens a fresh client for the service domain and id, held on the
                    // session so that closeStreams can reach its streams.
                    setClient(service.getNetFactory().newClient(service.getDomain(), service.getServiceId(), peerInfo));

                    _actualizeSessionTicker();
                    InputStream in = getClient().getInputStream();
                    OutputStream out = getClient().getOutputStream();
                    _actualizeSessionTicker();

                    StreamUtils.sendMessage(getClient(), out, buffer);

                    _actualizeSessionTicker();

                    if (log.isDebugEnabled()) {
                        _logDebug(log, "Waiting response ... from: " + peerInfo);
                    }
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    // Blocks until one line arrives or the stream ends; end of stream gives null,
                    // which counts as failure below.
                    backLine = r.readLine();

                    _actualizeSessionTicker();

                    if (log.isDebugEnabled()) {
                        _logDebug(log, "Response is: " + backLine);
                    }

                    // fail unless a response came and its status is ok
                    if ((backLine == null) || (!protocol.getStatus(backLine))) {
                        // PublishException is unchecked, so the generic Exception handler below
                        // catches it and treats it as a failed attempt instead of letting it leave
                        // handle.
                        throw new PublishException("!Published on: " + peerInfo);
                    }

                    if (log.isDebugEnabled()) {
                        _logDebug(log, "Published on: " + peerInfo.toString());
                    }

                    if (log.isDebugEnabled()) {
                        log.error("!Supported: " + protocol.getMessageCode());
                    }

                    _actualizeSessionTicker();
                }

            } catch (TLSocketException tlse) {
                // Socket and IO failures are not retried: they are wrapped and thrown out of
                // handle, past the retry branches.
                throw new PublishException("PUBLISHER socket excpetion: "
                        + peerInfo + " -> " + tlse.getMessage(), tlse);
            } catch (IOException ie) {
                throw new PublishException("PUBLISHER IOExcetion: " + peerInfo
                        + " -> " + ie.getMessage(), ie);
            } catch (Exception e) {
                exp = e;
                log.error("PUBLISHER handle() with error", e);
            }

            if (exp == null)
                break;

            // A failed replica send is not retried: the queue manager processes a null response
            // for this peer, its replica state is reset, and the loop ends.
            if (messageCode == MessagingProtocol.MC_HANDLE_REPLICA) {

                if (log.isDebugEnabled())
                    log.warn("process exception after publish for " +
                            "peerInfo - MC_HANDLE_REPLICA - " + peerInfo, exp);
                service.getQueueManager().processResponse(peerInfo, protocol, backLine);
                _actualizeSessionTicker();
                service.getQueueManager().resetReplicasState(peerInfo);
                _actualizeSessionTicker();
                break;
            } else if (messageCode == MessagingProtocol.MC_REGISTER_PEER) {

                if (log.isDebugEnabled()) {
                    log.warn("process exception after publish for " +
                            "peerInfo - MC_REGISTER_PEER - " + peerInfo, exp);
                }
                exp = null;
                try {
                    if (log.isDebugEnabled()) {
                        _logDebug(log, "Sleep before publishing again for PEER|TM: "
                                + peerInfo + "|" + 30000);
                    }
                    _actualizeSessionTicker();

                    // Retries go on only while the peer manager's record shows the peer alive but
                    // not yet available. For example, after a failed attempt on a live,
                    // unavailable peer the session sleeps 30000 ms and tries again; a failure on
                    // the third attempt still sleeps before the loop ends.
                    PeerInfo resource = service.getPeerManager().getInfo(peerInfo.getCode());
                    if (!resource.isAlive() || resource.isAvailable()) {
                        return;
                    }
                    Thread.sleep(30000L);
                    _actualizeSessionTicker();

                } catch (Exception oe) {
                    log.error(oe.getMessage());
                    return;
                }
            } else {
                // Any other message code gets a single attempt.
                break;
            }
        }
    }

    /**
     * get any exception
     */
    public Exception getException() {

        return exception;
    }

    protected PeerInfo getPeerInfo() {

        return peerInfo;
    }

    protected void setPeerInfo(PeerInfo publishPeerInfo) {

        this.peerInfo = publishPeerInfo;
    }

    /**
     * This perform close operation: input stream or output.
     */
    public void closeStreams() {

        // Does nothing when no client was created, as on the control-channel path.
        if (getClient() != null) {

            // Each close is guarded on its own and every Throwable is ignored, so a failed input
            // close still lets the output close run.
            try {
                StreamUtils.closeInputStream(getClient().getInputStream());
            } catch (Exception e) {
            } catch (Throwable e) {
            }

            try {
                StreamUtils.closeOutputStream(getClient().getOutputStream());
            } catch (Exception e) {
            } catch (Throwable e) {
            }
        }
    }

}
