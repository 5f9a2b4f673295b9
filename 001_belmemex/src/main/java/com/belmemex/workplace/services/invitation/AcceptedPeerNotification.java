package com.belmemex.workplace.services.invitation;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.workplace.ui.WorkplacePlugin;

/**
 * Acceptances carries some additional information to the acceptance such as user
 * name, peer address or version information of workplace.
 * 
 */
public class AcceptedPeerNotification extends AcceptedNotification {
	private static final long serialVersionUID = -3326777158797458437L;
	/**
	 * The address of the own peer
	 */
	private String address = null;
	/**
	 * The server address (proxy address) of the own peer
	 */
	private String serverAddress = null;
	/**
	 * Workplace version string
	 */
	private String mWorkplaceVersion = null;	
	/**
	 * Notification sent as response to accepted invitations
	 * @param n The original invitation
	 * @param accountId  My account ID
	 * @param fullName   My account Name
	 * @param info Peer information
	 */
	public AcceptedPeerNotification(InvitationNotification n, final String accountId, final String fullName, PeerInfo info) {
		super(n, accountId, fullName, n.getDsName());
		this.address = info.getAddress();
		this.serverAddress = info.getServerAddress();
		this.mWorkplaceVersion  = WorkplacePlugin.getDefault().getBundle().getHeaders().get("Bundle-Version").toString(); 
	}
	public String getAddress() {
		return this.address;
	}
	public String getServerAddress() {
		return this.serverAddress;
	}
	public String getWorkplaceVersion() {
		return this.mWorkplaceVersion;
	}

}
