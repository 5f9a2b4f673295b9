/*
 * Handles one incoming connection on the serving side. It reads the first request line, extracts
 * the peer and message codes, authorizes and registers the peer, then dispatches on the message
 * code. Only the data-download code creates a worker, which is run on the same request line and
 * streams; the replica-handling code does nothing more, and any other code gets a negative status.
 * Each input stream is closed and fetched again from the client after a line is read, the pattern
 * the upload worker also follows.
 */
package com.belmemex.p2prs.server;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.querypipe.TimeoutException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class SubscriberSession extends Session {

    private final static Log log = LogService
            .getLog(SubscriberSession.class);

    private IReplicationService service = null;

    private ReplicationServerImpl replicationServer = null;

    /**
     * Kept in a field so closeStreams can reach the upload worker while it runs.
     */
    BaseSubscriber bs = null;

    @SuppressWarnings("unused")
    private SubscriberSession() {
    }

    public SubscriberSession(IReplicationService service,
            ReplicationServerImpl replicationServer, INetClient client) {
        super();

        this.setClient(client);     
        this.service = service;
        this.replicationServer = replicationServer;
    }

    @Override
    protected void startSession() throws Exception {

        int maketCode = -1;
        InputStream in, responseS = null;

        // obtain download stream
        in = this.getClient().getInputStream();
        this._actualizeSessionTicker();

        @SuppressWarnings("deprecation")
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
        // The first line carries the peer code and the message code.
        String dl = br.readLine();

        // first check is downloader ready for download ?

        if (dl == null) {

            // A null line ends the session before any registration.
            throw new TimeoutException("response is null - Read timeout exception");
        } else {

            // The input stream the line was read from is closed, and the fresh one is what the
            // worker gets.
            in.close();
            responseS = this.getClient().getInputStream();
            this._actualizeSessionTicker();

        } // if
        if (log.isDebugEnabled()) {
            _logDebug(log,
                    "Subscription data is: " + dl);
        }

        // check for maker code and then register with peer manager
        long mc = MessagingProtocol.getCode(dl, MessagingProtocol.IDX_PEER_CODE); // extract maker's code
        this._actualizeSessionTicker();
        // The message code is narrowed to short to match the switch cases.
        short processCode = (short) MessagingProtocol.getCode(dl, MessagingProtocol.IDX_MESSAGE_CODE); // extract process code

        if (log.isDebugEnabled()) {
            _logDebug(log, "Process MC: " + processCode);
        }

        OutputStream out = this.getClient().getOutputStream();

        this._actualizeSessionTicker();

        // register with peer manager
        authorizeRegisterPeer(mc, processCode, out);

        // process incoming request
        switch (processCode) {

            // nothing to process
            case MessagingProtocol.MC_HANDLE_REPLICA:
                // Nothing beyond authorization and registration is done for this code.
                break;

            // for upload of outbound replicas
            case MessagingProtocol.MC_DOWNLOAD_DATA: {

                if (log.isDebugEnabled()) {
                    _logDebug(log, " MC_DOWNLOAD_DATA");
                }

                bs = new SubcriberUploadReplicas(this, service,
                        this.replicationServer, this.getClient());

                break;
            }

            default: {

                // Unsupported codes get a negative status carrying the text "MC isn't supported",
                // and no worker is created.
                MessagingProtocol mpd = MessagingProtocol
                        .toMessagingProtocol(processCode);

                StreamUtils
                        .sendMessage(this.getClient(), out, mpd
                                .toStatusMessage(false, "MC isn't supported"));

                out.close();
                out = this.getClient().getOutputStream();

            }
        }

        this._actualizeSessionTicker();

        if (bs != null) {

            // The worker gets the original request line so it can parse the replica list, plus the
            // current output and the fresh input stream.
            bs.execute(dl, out, responseS);

        }

        this._actualizeSessionTicker();

    }

    private void authorizeRegisterPeer(long peerCode, short processCode,
            OutputStream out) throws Exception {
        try {

            IPeerManager pm = this.service.getPeerManager();

            pm.authorize(peerCode);
            pm.register(peerCode, true);
        } catch (Exception e) {
            // 20: status message code
            if (processCode != MessagingProtocol.MC_REGISTER_PEER) {
                MessagingProtocol mpd = MessagingProtocol
                        .toMessagingProtocol(MessagingProtocol.MC_REGISTER_PEER);

                StreamUtils.sendMessage(this.getClient(), out, mpd
                        .toStatusMessage(false, e.getMessage()));

                throw e;
            }
        }

    }    
    
    /**
     * Package-private wrapper that lets workers in this package refresh the session ticker.
     */
    void _updateSessionTicker() {        
        this._actualizeSessionTicker();
    }
    
    /**
     * Only an upload worker holds streams that need closing.
     */
    public void closeStreams() {
        
        if (bs != null) {
            if (bs instanceof SubcriberUploadReplicas) {
                ((SubcriberUploadReplicas)bs).closeStream();
            }
        }
    }

}
