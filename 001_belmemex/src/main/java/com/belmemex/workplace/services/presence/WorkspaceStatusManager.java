/*
 * Exchanges workspace open and close announcements with other peers over the primary domain's
 * presence channel. reportOpenStatus and reportCloseStatus fill the presence client with the
 * account id, peer id, a status word and this peer's serialized PeerInfo, then announce. handle
 * reads the same tags from incoming messages. For a peer the peer manager already knows, it
 * refreshes that peer's info and passes the open or close state to PresenceService. An unknown
 * peer is only added as a peer when SpacesService lists it. Client and server share SERVER_NAME,
 * which ties the two ends together.
 */
package com.belmemex.workplace.services.presence;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.presence.IPresenceHandler;
import com.belmemex.p2ptl.presence.PresenceClient;
import com.belmemex.p2ptl.presence.PresenceEvent;
import com.belmemex.p2ptl.presence.PresenceServer;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.SpacesService;

import java.util.Map;

public class WorkspaceStatusManager implements IPresenceHandler {
    
    /**
     * The name includes the class's toString text, so every installation of this class uses the
     * same channel name.
     */
    private static final String SERVER_NAME = "IPresenceHandler:" +
                                    WorkspaceStatusManager.class;
    
    private static final String PRESENCE_TAG_ACCOUNT_ID = "accountIdTag";
    private static final String PRESENCE_TAG_PEER_ID = "peerIdTag";
    private static final String PRESENCE_TAG_STATUS = "statusTag";
    
    private static final String PRESENCE_TAG_PEERINFO = "peerTag";
    
    private static final String STATUS_OPEN = "open";
    private static final String STATUS_CLOSE = "close";
    
    private static Log log = LogService.getLog(WorkspaceStatusManager.class);
    
    private PresenceServer presenceServer;
    
    private PresenceClient presenceClient;
    
    private PresenceService presence;
    
    /**
     * Any failure building the client or server is rethrown unchecked, which aborts the
     * PresenceService constructor that calls this.
     */
    WorkspaceStatusManager(PresenceService presenceService) {
	
	if( log.isDebugEnabled())
	    log.debug( "creating manager");
	presence = presenceService;
	
	try {
	    presenceServer = new PresenceServer(presence.getDomain(), SERVER_NAME, false);
	    presenceClient = new PresenceClient(presence.getDomain(), SERVER_NAME);
	} catch(Exception e) {
	    log.info( "unable to create presence client and server", e);
	    throw new RuntimeException(e);
	}
	
	// Registers only after both endpoints exist, so handle never runs against a half-built
	// manager.
	presenceServer.register(this);
	if( log.isDebugEnabled())
	    log.debug( "manager is created");
    }

    @SuppressWarnings("unchecked")
    public void handle(PresenceEvent event) {
	// Start reading Presence messages
	
	Map<String, Object> map = (Map<String, Object>)event.getData();
	
	// The three tags are read as byte arrays. If one is absent, the String constructor below
	// throws.
	byte[] accountIdBytes = (byte[])map.get( PRESENCE_TAG_ACCOUNT_ID);
	byte[] peerIdBytes = (byte[])map.get( PRESENCE_TAG_PEER_ID);
	byte[] statusBytes = (byte[])map.get( PRESENCE_TAG_STATUS);
	
	byte[] peerInfoBytes = null;

	try {
	    // The cast sits inside the try, so a PeerInfo value that is not a byte array is logged and
	    // treated as absent.
	    peerInfoBytes = (byte[])map.get( PRESENCE_TAG_PEERINFO);
	}catch (Exception ex) {
	    log.warn("handle()", ex);
	}
	
	// Bytes are decoded with the platform default charset, matching the getBytes calls used when
	// announcing.
	String accountId = new String(accountIdBytes);
	String peerId = new String(peerIdBytes);
	String status = new String(statusBytes);
	
	if( RSManager.getReplicationService().getPeerManager().getInfo(peerId) != null) {
	    
	    // refresh the stored info of the already known peer
	    if( peerInfoBytes != null ) {
		try {
		    PeerInfo peerInfo = PeerInfo.valueOf( new String(peerInfoBytes) );
		    RSManager.getReplicationService().getPeerManager().addPeer(peerInfo);
		} catch( Exception ex ) {
		    log.warn( "handle() for peerId:"+peerId+"  ", ex);
		}
	    }
	
	    if( log.isDebugEnabled())
		log.debug( "got <"+status+"> message\n\tpeer: " + peerId + "\n\taccount: " + accountId);
	    // Any status word other than "open" is passed on as a close.
	    presence.handleWorkspaceStatus(accountId, peerId, STATUS_OPEN.equals(status));
	    // Each message from a known peer is followed by a report of the local status.
	    PresenceService.reportLocalStatusChange();
	
	} else  {
	    // For an unknown peer no status is forwarded even when it gets added. A message without
	    // PeerInfo is dropped.
	    if( peerInfoBytes != null) {
		if(SpacesService.getInstance().containsPeer(peerId)) {
	           addNewPeer(peerInfoBytes, peerId);
	        }
	    }
	}
    }

    private void addNewPeer(byte[] peerInfoBytes, String peerId) {
	try {
	    PeerInfo peerInfo = PeerInfo.valueOf( new String(peerInfoBytes) );
	    RSManager.getReplicationService().getPeerManager().addPeer(peerInfo);
	} catch( Exception ex ) {
	    log.warn( "can't add to known peers : " + peerId, ex);
	}
    }

    /**
     * The null checks let shutdown run even if the constructor failed after only one endpoint was
     * set.
     */
    void shutdown() {
	if( presenceServer != null)
	    presenceServer.unregister(this);
	if( presenceClient != null)
	    presenceClient.destruct();
    }
    public void reportOpenStatus() {
	AccountStatus status = PresenceService.getLocalStatus();
	if( log.isDebugEnabled()) log.debug( "announce self open status");
	// Clearing removes the previous announcement's tags before the new ones are appended.
	presenceClient.clear();
	presenceClient.append( PRESENCE_TAG_ACCOUNT_ID, status.getAccountId().getBytes(),0);
	presenceClient.append( PRESENCE_TAG_PEER_ID, status.getPeerId().getBytes(),0);
	presenceClient.append( PRESENCE_TAG_STATUS, STATUS_OPEN.getBytes(),0);
	
	PeerInfo peerInfo = RSManager.getReplicationService().getPeerManager().getMyInfo();
	presenceClient.append(PRESENCE_TAG_PEERINFO, peerInfo.serialize().getBytes(), 0);
	
	try {
	    // A failed announce is logged only; the caller is not told.
	    presenceClient.announce();
	} catch( Exception ex) {
	    log.error( "unable to announce open status", ex);
	}
    }

    /**
     * Same message layout as reportOpenStatus; only the status word differs.
     */
    public void reportCloseStatus() {
	// reports closed space
	AccountStatus status = PresenceService.getLocalStatus();
	if( log.isDebugEnabled()) log.debug( "announce self close status");
	presenceClient.clear();
	presenceClient.append( PRESENCE_TAG_ACCOUNT_ID, status.getAccountId().getBytes(),0);
	presenceClient.append( PRESENCE_TAG_PEER_ID, status.getPeerId().getBytes(),0);
	presenceClient.append( PRESENCE_TAG_STATUS, STATUS_CLOSE.getBytes(),0);
	
	PeerInfo peerInfo = RSManager.getReplicationService().getPeerManager().getMyInfo();
	presenceClient.append(PRESENCE_TAG_PEERINFO, peerInfo.serialize().getBytes(), 0);
	
	try {
	    presenceClient.announce();
	} catch( Exception ex) {
	    log.error( "unable to announce close status", ex);
	}
    }

}
