package com.belmemex.p2prs.bo;

import java.util.Collections;
import java.util.List;

/**
 * Classe pour identifier les replicas associs  un peers distant.
 */
public class MetaDataIds {
	/**
	 * Paired with the replica ids grouped under it.
	 */
	String peerId;			
	List<Long> replica = null;			
	
	public MetaDataIds(String peerId, List<Long> replica) {
		this.peerId = peerId;
		this.replica = replica;
	}
	
	public String getPeer() {
		return peerId;
	}
	
	public  List<Long> getReplica() {
		// Read-only view of the list the constructor was given, not a copy.
		return Collections.unmodifiableList(this.replica);
	}
}
