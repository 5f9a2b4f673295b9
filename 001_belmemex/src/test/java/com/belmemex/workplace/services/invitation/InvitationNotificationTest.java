/*
 * Builds an InvitationVersionNotification from the personal store's account and dynamic space plus
 * hand-made peer infos. It writes the notification through Java serialization in memory, reads it
 * back and checks each field on the copy. Further tests check that a null peer list comes back as
 * an empty list and that every InvitationStatus maps to and from its number. openStore starts the
 * platform first and then opens the personal store.
 */
package com.belmemex.workplace.services.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.personal.Account;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.workplace.services.PersonalStoreFixture;
import com.belmemex.workplace.services.PlatformFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An invitation travels between peers as a Java-serialized notification (NotificationServer
 * dumps and restores it); what the invited peer reads back must be what the inviter put in.
 */
public class InvitationNotificationTest {

	/**
	 * Shared by every test; set once in openStore.
	 */
	private static IConnection connection;

	@BeforeClass
	public static void openStore() throws Exception {
		PlatformFixture.start();
		connection = PersonalStoreFixture.open();
	}

	@Test
	public void invitationSerializesAndReadsBack() throws Exception {
		Account account = Personal.getAccount();
		DynamicSpace space = connection.getDynamicSpace();
		// The inviter's peer; its address and server address must survive the round trip.
		PeerInfo me = new PeerInfo("inviter-peer");
		me.setAddress("tcp://127.0.0.1:9701");
		me.setServerAddress("tcp://127.0.0.1:9700");
		// A further known peer; only its id is checked after the trip.
		PeerInfo other = new PeerInfo("member-peer");
		InvitationVersionNotification sent = new InvitationVersionNotification("invited-peer", space, account, me,
				Arrays.asList(other));
		// These are set after construction, so the copy has them only if they are serialized with
		// the rest.
		sent.setInvitationKey("invitation-key");
		sent.setTargetName("invited");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(sent);
		// close flushes the stream, so all bytes are in the buffer before they are read back.
		out.close();
		InvitationVersionNotification received = (InvitationVersionNotification) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(InvitationNotificationService.SERVICE_ID, received.getServiceId());
		assertEquals("invited-peer", received.getDestinationPeerId());
		// The key is compared with the sender's own key, whatever it is made of.
		assertEquals(sent.getKey(), received.getKey());
		assertEquals("invitation-key", received.getInvitationKey());
		// The domain id is the space's id as a string, and getDsName returns the space's name.
		assertEquals(space.getId().toString(), received.getDomainId());
		assertEquals(space.getName(), received.getDsName());
		assertEquals(account.getAccountId(), received.getAccountId());
		assertEquals("tcp://127.0.0.1:9701", received.getAddress());
		assertEquals("tcp://127.0.0.1:9700", received.getServerAddress());
		assertEquals(1, received.getPeerInfos().size());
		assertEquals("member-peer", received.getPeerInfos().get(0).getId());
	}

	@Test
	public void invitationWithoutKnownPeersCarriesAnEmptyList() {
		InvitationVersionNotification sent = new InvitationVersionNotification("invited-peer",
				connection.getDynamicSpace(), Personal.getAccount(), new PeerInfo("inviter-peer"), null);

		// A null peer list passed to the constructor comes back as an empty list.
		assertTrue(sent.getPeerInfos().isEmpty());
	}

	@Test
	public void onlyDoneIsPastAcknowledged() {
		for (InvitationStatus status : InvitationStatus.values()) {
			// valueOf of each status's number must give back that same constant, so no two
			// statuses share a number.
			assertEquals(status, InvitationStatus.valueOf(status.getValue()));
			// Only STATUS_DONE lies above STATUS_ACKNOWLEGED; every other status, acknowledged
			// included, is at or below it.
			assertEquals(status == InvitationStatus.STATUS_DONE,
					status.getValue() > InvitationStatus.STATUS_ACKNOWLEGED.getValue());
		}
	}
}
