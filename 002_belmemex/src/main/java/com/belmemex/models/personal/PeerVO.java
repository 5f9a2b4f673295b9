/*
 * Value object for Peer that holds the linked account both as a nested ExternalAccountVO and as
 * its ObjectId.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObjectVO;
import com.belmemex.repository.ObjectId;

public class PeerVO extends AObjectVO {

	public String peerId;
	
	public ExternalAccountVO accountByAccountPeers;
	public ObjectId accountByAccountPeers__id;
}
