/*
 * Tracks one peer's copy of a replica: its bit mask of downloaded pieces and when that peer was
 * last asked. Each bit-mask change is saved through BOReplicationService right after it is
 * applied, while the holder's lock is held.
 */
package com.belmemex.p2prs.replica;

import com.belmemex.p2prs.bo.BOReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;

import java.util.BitSet;

public class ReplicaHolder {
	/**
	 * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
	 */
	private static final long ASK_TIMEOUT = 10 * 60 * 1000;
	private PeerInfo peerInfo;
	private BitMask bitMask;
	private ReplicaInfo replicaInfo;
    private long lastAskMillis;
	
	public ReplicaHolder(ReplicaInfo replicaInfo, PeerInfo peerInfo, BitMask bitMask) {
		this.peerInfo = peerInfo;
		this.bitMask = bitMask;
		this.replicaInfo = replicaInfo;
		// Starting at zero makes isNeedToAsk return true on its first call, since the elapsed time
		// far exceeds the timeout.
		this.lastAskMillis = 0L;
	}

	public BitMask getBitMask() {
		return bitMask;
	}

	public PeerInfo getPeerInfo() {
		return peerInfo;
	}
	
	public ReplicaInfo getReplicaInfo() {
		return replicaInfo;
	}
	
	/**
	 * Method <code>isNeedToAsk</code> returns
	 * @return {@link boolean}
	 */
	public synchronized boolean isNeedToAsk() {
		// The comparison is strict, so exactly 600000 ms after the last ask this still returns
		// false.
		if (System.currentTimeMillis() - lastAskMillis> ASK_TIMEOUT)
			return true;
		
		return false;
	}
	
	public synchronized void updateLastAskMillis() {
		lastAskMillis = System.currentTimeMillis();
	}
	
	public synchronized void resetLastAskMillis() {
		lastAskMillis = 0L;
	}
	
	public synchronized void setPieceDownloaded(int pieceNumber) {
		// Piece numbers are one-based and bits are zero-based, so piece 1 sets bit 0.
		getBitMask().getBitSet().set(pieceNumber - 1);
		BOReplicationService.getInstance().saveReplicaBitMask(this);
	}
	
	public synchronized void updateBitMask(BitSet bs) {
		getBitMask().setBitSet(bs);
		BOReplicationService.getInstance().saveReplicaBitMask(this);		
	}
	
	public synchronized void clearBitMask() {
		getBitMask().getBitSet().clear();
		BOReplicationService.getInstance().saveReplicaBitMask(this);		
	}
}
