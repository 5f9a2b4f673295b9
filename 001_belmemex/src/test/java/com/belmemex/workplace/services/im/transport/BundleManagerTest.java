/*
 * Splits one large message into an outgoing bundle of more than ten packets and registers it with
 * the BundleManager singleton. The test then plays the peer: it polls for packets marked sent and
 * confirms each one. It expects every packet to be sent and confirmed within five seconds, which
 * can only happen if each confirmation lets further packets go out.
 */
package com.belmemex.workplace.services.im.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The bundle monitor sends an outgoing bundle's packets, at most ten unconfirmed at a time.
 */
public class BundleManagerTest {

	@Test
	public void bundleOfMoreThanTenPacketsIsSentWhole() throws Exception {
		GlobalMessage message = new GlobalMessage();
		message.setOriginator("alice");
		message.setDestination("bob");
		// 150 KiB of text, enough for more than ten packets, as the assert below requires.
		char[] text = new char[150 * 1024];
		Arrays.fill(text, 'a');
		message.setText(new String(text));
		List<GlobalMessage> messages = new ArrayList<GlobalMessage>();
		messages.add(message);

		BundleManager manager = BundleManager.getInstance();
		OutgoingBundle bundle = manager.createOutgoingBundles(messages).get(0);
		List<Packet> packets = new ArrayList<Packet>(bundle.getPackets().values());
		assertTrue(packets.size() > 10);
		manager.registerOutcomingBundle(bundle);

		// Each packet the peer confirms frees a place for the next one.
		long end = System.currentTimeMillis() + 5000;
		int confirmed = 0;
		while (confirmed < packets.size() && System.currentTimeMillis() < end) {
			for (Packet p : packets) {
				// Only packets already sent and still listed in the bundle are confirmed; a packet
				// still listed after its confirmation would be counted twice and break the final
				// equality.
				if (p.isSent() && bundle.getPackets().containsKey(p.getPacketId())) {
					manager.confirmPacket(bundle.getBundleId(), p.getPacketId());
					confirmed++;
				}
			}
			// The pause gives the monitor time to send the packets that the confirmations made
			// room for.
			Thread.sleep(20);
		}
		assertEquals(packets.size(), confirmed);
	}
}
