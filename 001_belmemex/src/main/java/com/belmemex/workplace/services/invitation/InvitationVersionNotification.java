package com.belmemex.workplace.services.invitation;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.personal.Account;
import com.belmemex.p2prs.peer.PeerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Invitation that also tells the invited peer how to reach the inviter: the inviter's address
 * and server (proxy) address, and the known peers of the space, which the invited peer adds to
 * its peer manager before it fetches the space.
 */
public class InvitationVersionNotification extends InvitationNotification {

	private static final long serialVersionUID = 3357611934542306815L;

	/**
	 * Address of the inviting peer.
	 */
	private String address;

	/**
	 * Server (proxy) address of the inviting peer.
	 */
	private String serverAddress;

	/**
	 * Other peers of the space.
	 */
	private List<PeerInfo> peerInfos;

	/**
	 * Construct an invitation notification carrying peer information
	 * 
	 * @param peerId
	 *            The destination peer for this notification
	 * @param ds
	 *            The <code>DynamicSpace</code> object being shared
	 * @param myAccount
	 *            The sending user's account information
	 * @param myPeerInfo
	 *            The sending peer's information
	 * @param peerInfos
	 *            Other peers of the space; null for none
	 */
	public InvitationVersionNotification(String peerId, DynamicSpace ds, Account myAccount, PeerInfo myPeerInfo,
			List<PeerInfo> peerInfos) {
		super(peerId, ds, myAccount);
		this.address = myPeerInfo.getAddress();
		this.serverAddress = myPeerInfo.getServerAddress();
		this.peerInfos = new ArrayList<PeerInfo>();
		if (peerInfos != null) {
			this.peerInfos.addAll(peerInfos);
		}
	}

	/**
	 * Returns the address of the inviting peer.
	 * 
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Returns the server (proxy) address of the inviting peer.
	 * 
	 * @return the server address
	 */
	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * Returns the other peers of the space.
	 * 
	 * @return the peer information, never null
	 */
	public List<PeerInfo> getPeerInfos() {
		return peerInfos;
	}

	/**
	 * Get the invitation key
	 * 
	 * @return The key
	 */
	public String getInvitationKey() {
		return super.getInvitationKey();
	}
}
