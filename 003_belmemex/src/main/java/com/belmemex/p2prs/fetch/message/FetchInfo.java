/*
 * Reports which pieces of a replica a peer holds, as a BitSet, and names the replica by peer id
 * and ruid. Only those three fields are serialized. The PeerInfo and ReplicaInfo objects are
 * transient, so they are null after deserialization until they are first accessed.
 */
package com.belmemex.p2prs.fetch.message;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.util.BitSet;

public class FetchInfo extends FetchMessage {

	private static final long serialVersionUID = 2511901241823026114L;
	private String peerId;
	private long ruid;
	private BitSet bitSet;
	private transient PeerInfo peerInfo;
	private transient ReplicaInfo replicaInfo;

	public FetchInfo(String peerId, long ruid, BitSet bitSet) {
		this.peerId = peerId;
		this.ruid = ruid;
		this.bitSet = bitSet;
	}

	public long getRuid() {
		return ruid;
	}

	public BitSet getBitSet() {
		return bitSet;
	}

	public String getPeerId() {
		return peerId;
	}

	public PeerInfo getPeerInfo() {
		if (peerInfo == null) {
			peerInfo = new PeerInfo(peerId);
		}
		return peerInfo;
	}

	public ReplicaInfo getReplicaInfo() {
		PeerInfo peerInfo = getPeerInfo();
		// The ReplicaInfo is built once from the ruid and linked to the same cached PeerInfo.
		if (replicaInfo == null) {
			replicaInfo = ReplicaInfo.valueOf(ruid);
			replicaInfo.setPeerInfo(peerInfo);
		}
		return replicaInfo;
	}

	@Override
	protected int returnType() {
		return IFetchMessage.ID_FETCH_INFO;
	}

}
