/*
 * Checks Channel.addTransferObject with a string key: a second call with the same key returns the
 * entry made by the first, and an entry added earlier for an Integer payload is not returned for
 * the key.
 */
package com.belmemex.p2prs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ChannelTest {

	@Test
	public void keyedAddFindsTheEntryAddedBefore() {
		Channel channel = new Channel(null, CoreSession.DATA_CHANNEL);
		TransferObject first = channel.addTransferObject("k");
		assertEquals("k", first.getKey());
		assertSame(first, channel.addTransferObject("k"));
	}

	@Test
	public void keyedAddSkipsPayloadEntries() {
		Channel channel = new Channel(null, CoreSession.DATA_CHANNEL);
		channel.addTransferObject(Integer.valueOf(1));
		TransferObject keyed = channel.addTransferObject("k");
		assertEquals("k", keyed.getKey());
	}
}
