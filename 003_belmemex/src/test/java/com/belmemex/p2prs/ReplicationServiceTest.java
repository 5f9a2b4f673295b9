package com.belmemex.p2prs;

import static com.belmemex.p2ptl.LoopbackPeers.STEP_TIMEOUT;
import static com.belmemex.p2ptl.LoopbackPeers.freePort;
import static com.belmemex.p2ptl.LoopbackPeers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2prs.config.ConfigHandler;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.IReplicaHandler;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.replica.db.ReplicaDbUpgrade;
import com.belmemex.p2ptl.LoopbackPeers;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.File;
import java.io.InputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;

/**
 * A replica that peer A replicates without naming targets reaches the replica handler of peer B.
 * The test starts the product's super peer (SuperEdge -rdv) and two edges with a replication
 * service each as separate processes, each with its own home and TCP port on 127.0.0.1. The
 * replica is larger than the real-time size, so it is announced without its data and B fetches
 * it piece by piece from A, which must list itself as a holder of every piece.
 */
public class ReplicationServiceTest {

	/** Replica type handled on B. */
	private static final String TYPE = "ReplicationServiceTest";

	/** Size of the replica: three pieces of at most 1 MiB. */
	private static final int SIZE = 2500000;

	@Rule
	public final LoopbackPeers peers = new LoopbackPeers("p2p-replication", true);

	@Test
	public void largeReplicaWithoutTargetsIsFetchedInPiecesByTheOtherPeer() throws Exception {
		int rdvPort = peers.startRendezVous();
		File receiving = peers.home("peerB", freePort(), rdvPort);
		File sending = peers.home("peerA", freePort(), rdvPort);

		Process peerB = peers.start(receiving, Peer.class.getName(), receiving.getPath(), "peerB", "peerA", "receive");
		Process peerA = peers.start(sending, Peer.class.getName(), sending.getPath(), "peerA", "peerB", "replicate");

		Matcher sent = match(waitFor(peerA, sending, Peer.REPLICATED), Peer.REPLICATED + "crc=(\\d+) pieces=(\\d+) prio=(-?\\d+)");
		assertTrue("pieces " + sent.group(2), Integer.parseInt(sent.group(2)) > 1);
		assertEquals("not a real-time replica, so not sent inline", "0", sent.group(3));

		String out = waitFor(peerB, receiving, Peer.RECEIVED);
		assertTrue(out, out.contains(Peer.RECEIVED + "size=" + SIZE + " crc=" + sent.group(1) + " from=peerA"));
	}

	private static Matcher match(String out, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(out);
		assertTrue(out, matcher.find());
		return matcher;
	}

	/**
	 * An edge with the replication service "Gateway" of the Primary Domain, which knows the other
	 * peer. "replicate" replicates a replica of SIZE random bytes, without targets, as soon as the
	 * other peer is available; "receive" prints each replica its handler receives.
	 * <p>
	 * Arguments: home name other replicate|receive
	 */
	public static final class Peer {

		static final String REPLICATED = "REPLICA SENT: ";

		static final String RECEIVED = "REPLICA RECEIVED: ";

		public static void main(String[] args) throws Exception {
			TransportLayer tl = TransportLayer.getInstance();
			tl.setHome(new File(args[0]));
			TLConfigurator configurator = TLConfigurator.getInstance();
			configurator.setName(args[1]);
			configurator.configure();
			tl.create(new LoginInfo("principal".toCharArray(), "password".toCharArray()), false);

			ReplicaDbUpgrade.setCurrentBuildVersion("1.3.0.2");
			IReplicationService rs = ReplicationServiceFactory.newReplicationService("Gateway", PrimaryDomain.getInstance(), false);
			rs.create();
			ConfigHandler.getInstance().setUploadMaxBandwidth(100000);
			ConfigHandler.getInstance().setDownloadMaxBandwidth(100000);
			rs.getReplicaManager().register(new IReplicaHandler() {
				public String getSupportedType() {
					return TYPE;
				}

				public boolean handle(ReplicaEvent event) {
					try (InputStream in = event.getService().getStorageManager().getReplicaAsStream(event.getEvent())) {
						byte[] data = in.readAllBytes();
						System.out.println(RECEIVED + "size=" + data.length + " crc=" + crc(data) + " from="
								+ event.getEvent().getPeerInfo().getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
			rs.start();
			rs.getPeerManager().addPeer(new PeerInfo(args[2]));
			rs.announce(true);

			if ("replicate".equals(args[3])) {
				awaitAvailable(rs, args[2]);
				byte[] data = new byte[SIZE];
				new Random(SIZE).nextBytes(data);
				ReplicaInfo ri = rs.replicate(data, TYPE, (byte) 0, true);
				System.out.println(REPLICATED + "crc=" + crc(data) + " pieces=" + ri.getPieceNbr() + " prio=" + ri.getPrio());
			}
			Thread.sleep(Long.MAX_VALUE);
		}

		/** The other peer once it is known and available; the process ends after STEP_TIMEOUT. */
		static PeerInfo awaitAvailable(IReplicationService rs, String id) throws InterruptedException {
			long end = System.currentTimeMillis() + STEP_TIMEOUT;
			PeerInfo other;
			while ((other = rs.getPeerManager().getPeerById(id)) == null || !other.isAvailable()) {
				if (System.currentTimeMillis() > end) {
					System.exit(1);
				}
				Thread.sleep(200);
			}
			return other;
		}

		private static long crc(byte[] data) {
			CRC32 crc = new CRC32();
			crc.update(data);
			return crc.getValue();
		}
	}
}
