package com.belmemex.workplace.services.presence;

import static com.belmemex.p2ptl.LoopbackPeers.STEP_TIMEOUT;
import static com.belmemex.p2ptl.LoopbackPeers.freePort;
import static com.belmemex.p2ptl.LoopbackPeers.waitFor;
import static org.junit.Assert.assertTrue;

import com.belmemex.database.Personal;
import com.belmemex.p2prs.replica.db.ReplicaDbUpgrade;
import com.belmemex.p2ptl.LoopbackPeers;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.security.LoginInfo;
import com.belmemex.workplace.services.PersonalStoreFixture;
import com.belmemex.workplace.services.PlatformFixture;
import com.belmemex.workplace.services.RSManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;

/**
 * A user's presence status reaches another user's program: peer A asks peer B for its status (the
 * query carries A's own status) and takes in B's answer. The test starts the product's super peer
 * and two edges, each with its own personal store, transport layer, replication service and
 * presence service, as separate processes on 127.0.0.1.
 */
public class PresenceRoundTripTest {

	@Rule
	public final LoopbackPeers peers = new LoopbackPeers("presence", true);

	@Test
	public void busyStatusOfOnePeerReachesTheOther() throws Exception {
		int rdvPort = peers.startRendezVous();
		File homeB = peers.home("peerB", freePort(), rdvPort);
		File homeA = peers.home("peerA", freePort(), rdvPort);

		Process peerB = peers.start(homeB, Edge.class.getName(), homeB.getPath(), "busy");
		Matcher b = Pattern.compile(Edge.READY + "peer=(\\S+) account=(\\S+)")
				.matcher(waitFor(peerB, homeB, Edge.READY));
		assertTrue(b.find());

		Process peerA = peers.start(homeA, Edge.class.getName(), homeA.getPath(), "ask", b.group(1), b.group(2));
		String out = waitFor(peerA, homeA, Edge.STATUS);
		assertTrue(out, out.contains(Edge.STATUS + b.group(2) + " 2 In a meeting"));
	}

	/**
	 * An edge running the presence service as the program starts it: personal store, transport
	 * layer named by the local peer id, replication service, then PresenceService.startup. "busy"
	 * sets the user's status to busy once connected to the rendezvous; "ask" queries the given peer
	 * until a status of the given account arrives.
	 * <p>
	 * Arguments: home busy | home ask peerId accountId
	 */
	public static final class Edge {

		static final String READY = "READY: ";

		static final String STATUS = "STATUS: ";

		public static void main(String[] args) throws Exception {
			PlatformFixture.start();
			PersonalStoreFixture.open();
			TransportLayer tl = TransportLayer.getInstance();
			tl.setHome(new File(args[0]));
			TLConfigurator configurator = TLConfigurator.getInstance();
			configurator.setName(Personal.getComputer().getPeerId());
			configurator.configure();
			String accountId = Personal.getAccount().getAccountId();
			tl.create(new LoginInfo(accountId.toCharArray(), accountId.toCharArray()), false);
			ReplicaDbUpgrade.setCurrentBuildVersion("1.3.0.2");
			RSManager.createReplicationService();
			RSManager.getReplicationService().start();
			PresenceService.startup();

			long end = System.currentTimeMillis() + STEP_TIMEOUT;
			while (!PresenceService.getInstance().isConnected()) {
				if (System.currentTimeMillis() > end) {
					System.exit(1);
				}
				Thread.sleep(200);
			}
			if ("busy".equals(args[1])) {
				PresenceService.getInstance().setCurrentStatus(AccountStatus.STATUS_BUSY, "In a meeting");
				System.out.println(READY + "peer=" + Personal.getComputer().getPeerId() + " account=" + accountId);
				Thread.sleep(Long.MAX_VALUE);
			}

			final String asked = args[3];
			PresenceService.getInstance().addAccountStatusListener(new IAccountStatusListener() {
				public void statusChanged(AccountStatusEvent event) {
					AccountStatus status = event.getAccountStatus();
					if (asked.equals(status.getAccountId()) && status.getStatus() != AccountStatus.STATUS_OFFLINE) {
						System.out.println(STATUS + status.getAccountId() + " " + status.getStatus() + " "
								+ status.getStatusMessage());
						System.exit(0);
					}
				}
			});
			while (System.currentTimeMillis() < end) {
				PresenceService.getInstance().sendQueryToOne(args[2]);
				Thread.sleep(3000);
			}
			System.exit(1);
		}
	}
}
