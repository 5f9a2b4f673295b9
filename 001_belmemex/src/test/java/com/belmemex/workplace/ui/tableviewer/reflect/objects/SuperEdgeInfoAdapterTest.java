package com.belmemex.workplace.ui.tableviewer.reflect.objects;

import static org.junit.Assert.assertEquals;

import com.belmemex.workplace.services.techinfo.SuperEdgeInfo;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Two adapters for the same peer id and name are equal, so a hash set keeps only one of them.
 */
public class SuperEdgeInfoAdapterTest {

	@Test
	public void equalAdaptersAreOneInAHashSet() {
		Set<SuperEdgeInfoAdapter> adapters = new HashSet<SuperEdgeInfoAdapter>();
		adapters.add(new SuperEdgeInfoAdapter(edge("peer-1", "alpha")));
		adapters.add(new SuperEdgeInfoAdapter(edge("peer-1", "alpha")));

		assertEquals(1, adapters.size());
	}

	private static SuperEdgeInfo edge(String peerId, String peerName) {
		SuperEdgeInfo info = new SuperEdgeInfo(true) {
		};
		info.setPeerId(peerId);
		info.setPeerName(peerName);
		return info;
	}
}
