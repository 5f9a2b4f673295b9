/*
 * Checks UICentralPresence's serialized form: a list of two PresencePeerInfo comes back from
 * processSearchResponce as an array in the same order, a single peer comes back from deserialize,
 * and a Date comes back as null. It also checks that after clearEmail a peer still matches its
 * name but not unrelated text.
 */
package com.belmemex.p2prs.presenceCentrTL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class UICentralPresenceTest {

	private static PresencePeerInfo peer(String name, String email) {
		return new PresencePeerInfo("jxta", PresencePeerInfo.PEER_STATE_ONLINE, name, "Smith", email, null, "acc", "peer");
	}

	@Test
	public void searchResultListIsRestored() {
		ArrayList<IPresencePeerInfo> list = new ArrayList<IPresencePeerInfo>();
		list.add(peer("Ann", "ann@example.org"));
		list.add(peer("Bob", "bob@example.org"));
		IPresencePeerInfo[] got = UICentralPresence.processSearchResponce(UICentralPresence.serialize(list));
		assertNotNull(got);
		assertEquals(2, got.length);
		assertEquals("Bob", got[1].getName());
	}

	@Test
	public void announcedPeerIsRestored() {
		Object o = UICentralPresence.deserialize(new ByteArrayInputStream(UICentralPresence.serialize(peer("Ann", "a@b.c"))));
		assertTrue(o instanceof PresencePeerInfo);
	}

	@Test
	public void otherClassesAreNotRestored() {
		// A Date serializes without trouble, yet deserialize returns null for it.
		assertNull(UICentralPresence.deserialize(new ByteArrayInputStream(UICentralPresence.serialize(new Date()))));
	}

	@Test
	public void peerWithoutEmailDoesNotMatchOtherText() {
		PresencePeerInfo p = peer("Ann", "ann@example.org");
		p.clearEmail();
		assertFalse(p.match("zzz"));
		// With the email cleared, "ann" can only match the name "Ann", so the match ignores case.
		assertTrue(p.match("ann"));
	}
}
