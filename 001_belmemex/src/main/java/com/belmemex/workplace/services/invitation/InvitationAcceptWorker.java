package com.belmemex.workplace.services.invitation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.models.personal.Account;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.fetch.TargetFetchService;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.presence.PresenceService;

import java.util.List;

/** 
 *  BackgroundWorker for Invitation Acceptances 
 *  
 *  This worker is responsible for processing and sending an 
 *  already received acceptance. After processing the data matching
 *  is send as response.
 *
 */
public class InvitationAcceptWorker extends BackgroundWorker {

	private static final Log log =  LogService.getLog(InvitationAcceptWorker.class);
	
	/**
	 * the invitation 
	 */
	private InvitationNotification invitation = null;
	
	/**
	 * the account of the receiver
	 */
	private Account account = null;
	
	 /**
	 * The class responsible for processing an already received 
	 * BR acceptances
	 */
	public InvitationAcceptWorker() {
		super();
	}	
	
	/* (non-Javadoc)
	 * @see com.belmemex.core.thread.pool.BackgroundWorker#doAsynchron()
	 */
	@Override
	public Object doAsynchron() {
		String personalName = account.getBelmemexName();

        PresenceService.getInstance().processAccountPeer(invitation.getAccountId(), invitation.getSourcePeerId());
		PeerInfo pI = null;
		try {
			pI = RSManager.getReplicationService().getPeerManager().getInfo(invitation.getSourcePeerId());
		} catch (Exception e) {
			pI = new PeerInfo(invitation.getSourcePeerId());
		}
		if (pI == null) {
			throw new IllegalStateException("no peerInfo with peerId: " + invitation.getSourcePeerId());
		}
		if (invitation instanceof InvitationVersionNotification) {
			InvitationVersionNotification n = (InvitationVersionNotification) invitation; 
			String address = n.getAddress();
			pI.setAddress(address);
			String serverAddress = n.getServerAddress();
			pI.setServerAddress(serverAddress);
			pI.setAvailable(true);
			try {
				RSManager.getReplicationService().getPeerManager().addPeer(pI);
			} catch (Exception e) {
				log.error("update peer info", e);
			}
		}
		if (invitation instanceof InvitationVersionNotification) {
			InvitationVersionNotification n2 = (InvitationVersionNotification) invitation;
			List<PeerInfo> peerInfos = n2.getPeerInfos();
			IPeerManager peerManager = RSManager.getReplicationService().getPeerManager();
			try {
				peerManager.addPeers(peerInfos);
			} catch (Exception e) {
				log.error("update peer info", e);
			}
			
		}
		TargetFetchService.getInstance().acceptInvitation(invitation.getInvitationKey(), invitation.getSourcePeerId(), invitation.getDomainId());
		//acceptance notification back to the inviting peer
		AcceptedPeerNotification an = new AcceptedPeerNotification(invitation, account.getAccountId(), personalName, RSManager.getReplicationService().getPeerManager().getMyInfo());
		NotificationServer.getInstance().send(an);
		return null;
	}

	/**
	 * @param account - the account of the own user
	 * @param invitation - the invitation 
	 */
	public InvitationAcceptWorker(final Account account, final InvitationNotification invitation) {
		super();
		this.account = account;
		this.invitation = invitation;
	}	
}
