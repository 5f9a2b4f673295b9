/*
 * Answers a peer registration request: it parses the RP message and adds the sender's PeerInfo to
 * the peer manager when auto-listing is on or the peer is already known, then replies with an
 * MC_REGISTER_PEER status message. A refused peer, or any failure while parsing or adding, leaves
 * the result false, and the reply then carries the refusal text.
 */
package com.belmemex.p2prs.server;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * SubcriberRegisterPeer class.
 * This is an short-living sub-process of the ReplicationServerImpl responsible for handling
 * incoming peer registration requests.
 *
 *
 */
public class SubcriberRegisterPeer extends BaseSubscriber
{
    private static Log log = LogService.getLog(SubcriberRegisterPeer.class);

    SubcriberRegisterPeer(SubscriberSession session, IReplicationService service,
                          ReplicationServerImpl replicationServer,
                          INetClient client)
    {
        super(session, service, replicationServer, client);
    }

    public void execute(String request, OutputStream out, InputStream in)
    {
        registerPeer(request, out);
    }

    private final void registerPeer(String request, OutputStream out)
    {
        boolean result = false;
        // The refusal text is prepared up front and is sent only if result stays false; a
        // successful reply carries no description.
        String descr = RSErrMessage.getMessage(RSErrMessage.PEER_REG_REFUSED);

        this.getSession()._updateSessionTicker();

        try
        {
            //Parse the peer registration request
            MessagingProtocol messageProtocol = MessagingProtocol.fromRpRequest(request);

            this.getSession()._updateSessionTicker();
            IPeerManager peerManager = this.getService().getPeerManager();

            PeerInfo peerInfo = messageProtocol.getPeerInfo();
            if(log.isDebugEnabled()) _logDebug(log, "registerPeer() for: "+peerInfo);

            // With auto-listing any peer is accepted; otherwise the peer must already exist in the
            // manager, and an unknown one only gets a warning and a refusal.
            if (peerManager.isAutoList() || peerManager.exists(peerInfo))
            {
                // If we are in auto-peer-list mode, the peer does not need to already exist
                this.getSession()._updateSessionTicker();
                peerManager.addPeer(peerInfo);
                result = true;
            }
            else  log.warn("peer not existing!"+peerInfo);
        }
        catch(Exception e)
        {
            // Exceptions are logged and the code falls through to the reply, so the requester
            // still gets a status message with result false.
            log.error("registerPeer()", e);
        }

        this.getSession()._updateSessionTicker();

        MessagingProtocol messageProtocol = MessagingProtocol.toMessagingProtocol(MessagingProtocol.MC_REGISTER_PEER);

        StreamUtils.sendMessage(this.getClient(),out, messageProtocol.toStatusMessage(result, result ? null : descr));

        this.getSession()._updateSessionTicker();
    }
}
