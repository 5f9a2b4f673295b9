/*
 * Checks PeerInfo.valueOf: a stored form with null in its last field leaves the server unresolved,
 * and a peer rebuilt from getCode equals the original as a HashSet key.
 */
package com.belmemex.p2prs.peer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PeerInfoTest {

	@Test
	public void peerWithoutServerAddressStaysUnresolvedAfterRestore() {
		PeerInfo pi = PeerInfo.valueOf("peer-a;addr;127.0.0.1;true;0;0;null");
		assertFalse(pi.isServerResolved());
	}

	@Test
	public void peerMadeFromCodeOnlyCanBeASetKey() {
		Set<PeerInfo> set = new HashSet<PeerInfo>();
		PeerInfo byId = new PeerInfo("peer-a");
		set.add(byId);
		assertTrue(set.contains(PeerInfo.valueOf(byId.getCode())));
	}
}
