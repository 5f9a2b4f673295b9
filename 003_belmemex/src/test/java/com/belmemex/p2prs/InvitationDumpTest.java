package com.belmemex.p2prs;

import static com.belmemex.p2ptl.LoopbackPeers.freePort;
import static com.belmemex.p2ptl.LoopbackPeers.waitFor;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.IReplicaHandler;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.db.ReplicaDbUpgrade;
import com.belmemex.p2ptl.LoopbackPeers;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;

/**
 * The way from an accepted invitation to the replica of the workspace: the inviting peer knows the
 * invited peer by the peer id the acceptance names, and replicates the dump of the workspace as a
 * file named after the workspace's domain id to that peer alone (as the program's
 * SourceFetchService does); on the invited peer the handler of the fetch replica type "%.dmp" (the
 * program's TargetFetchService) receives it. The product's super peer and the two peers run as
 * separate processes on 127.0.0.1.
 */
public class InvitationDumpTest {

	/** The domain id of the workspace, with which the dump's file name starts. */
	private static final String DOMAIN_ID = "ws4a1b2c";

	@Rule
	public final LoopbackPeers peers = new LoopbackPeers("p2p-invitation", true);

	@Test
	public void dumpOfTheWorkspaceReachesTheFetchHandlerOfTheInvitedPeer() throws Exception {
		int rdvPort = peers.startRendezVous();
		File invited = peers.home("invited", freePort(), rdvPort);
		File inviter = peers.home("inviter", freePort(), rdvPort);

		Process peerB = peers.start(invited, Peer.class.getName(), invited.getPath(), "invited", "inviter", "accept");
		Process peerA = peers.start(inviter, Peer.class.getName(), inviter.getPath(), "inviter", "invited", "fetch");

		waitFor(peerA, inviter, Peer.SENT);
		String out = waitFor(peerB, invited, Peer.RECEIVED);
		assertTrue(out, out.contains(Peer.RECEIVED + "from=inviter dump=workspace " + DOMAIN_ID));
	}

	/**
	 * An edge with the replication service "Gateway" of the Primary Domain that knows the other
	 * peer, as the invitation and its acceptance name it. "fetch" replicates the dump to the other
	 * peer alone once it is available; "accept" prints what its "%.dmp" handler receives.
	 * <p>
	 * Arguments: home name other fetch|accept
	 */
	public static final class Peer {

		static final String SENT = "DUMP SENT";

		static final String RECEIVED = "DUMP RECEIVED: ";

		public static void main(String[] args) throws Exception {
			TransportLayer tl = TransportLayer.getInstance();
			tl.setHome(new File(args[0]));
			TLConfigurator configurator = TLConfigurator.getInstance();
			configurator.setName(args[1]);
			configurator.configure();
			tl.create(new LoginInfo("principal".toCharArray(), "password".toCharArray()), false);

			ReplicaDbUpgrade.setCurrentBuildVersion("1.4.0.2");
			final IReplicationService rs = ReplicationServiceFactory.newReplicationService("Gateway", PrimaryDomain.getInstance(), false);
			rs.create();
			rs.getReplicaManager().register(new IReplicaHandler() {
				public String getSupportedType() {
					return "%.dmp";
				}

				public boolean handle(ReplicaEvent event) {
					String type = event.getEvent().getType();
					try (InputStream in = rs.getStorageManager().getReplicaAsStream(event.getEvent())) {
						System.out.println(RECEIVED + "from=" + event.getEvent().getPeerInfo().getId() + " dump="
								+ new String(in.readAllBytes(), StandardCharsets.UTF_8) + " type=" + type);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
			rs.start();
			// each knows the other from the invitation and its acceptance
			rs.getPeerManager().addPeer(new PeerInfo(args[2]));
			rs.announce(true);

			if ("fetch".equals(args[3])) {
				PeerInfo other = ReplicationServiceTest.Peer.awaitAvailable(rs, args[2]);
				File dump = File.createTempFile(DOMAIN_ID, ".dmp", new File(args[0]));
				Files.write(dump.toPath(), ("workspace " + DOMAIN_ID).getBytes(StandardCharsets.UTF_8));
				rs.replicate(Collections.singletonList(other), dump, (byte) 0, true);
				System.out.println(SENT);
			}
			Thread.sleep(Long.MAX_VALUE);
		}
	}
}
