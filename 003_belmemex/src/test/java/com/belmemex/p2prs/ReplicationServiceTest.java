package com.belmemex.p2prs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2prs.config.ConfigHandler;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.IReplicaHandler;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.replica.db.ReplicaDbUpgrade;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.edge.SuperEdge;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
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

	/** Longest wait for a step of the test. */
	private static final long STEP_TIMEOUT = 60000L;

	/** Size of the replica: three pieces of at most 1 MiB. */
	private static final int SIZE = 2500000;

	private File root;

	private final List<Process> processes = new ArrayList<Process>();

	@Before
	public void createHomes() throws IOException {
		root = Files.createTempDirectory("p2p-replication").toFile();
	}

	@After
	public void stopPeersAndRemoveHomes() throws Exception {
		for (Process process : processes) {
			process.destroy();
		}
		for (Process process : processes) {
			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		}
		try (Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
			files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void largeReplicaWithoutTargetsIsFetchedInPiecesByTheOtherPeer() throws Exception {
		int rdvPort = freePort();
		File rdv = home("rdv", rdvPort, -1);
		File receiving = home("peerB", freePort(), rdvPort);
		File sending = home("peerA", freePort(), rdvPort);

		Process superEdge = start(rdv, SuperEdge.class.getName(), "-rdv");
		waitFor(superEdge, rdv, "RendezVous = true");
		Process peerB = start(receiving, Peer.class.getName(), receiving.getPath(), "peerB", "peerA", "receive");
		Process peerA = start(sending, Peer.class.getName(), sending.getPath(), "peerA", "peerB", "replicate");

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
	 * Home of a peer with a node.properties for TCP on 127.0.0.1 only, no multicast.
	 * 
	 * @param rdvPort port of the rendezvous, -1 for the rendezvous itself
	 */
	private File home(String name, int port, int rdvPort) throws IOException {
		File home = new File(root, name);
		home.mkdirs();
		StringBuilder node = new StringBuilder();
		node.append("tcp.enabled=true\n").append("tcp.port=").append(port).append('\n');
		node.append("tcp.interface.address=127.0.0.1\n").append("http.enabled=false\n");
		node.append("use.multicast=false\n");
		if (rdvPort > 0) {
			node.append("rendezvous.seeds=tcp://127.0.0.1:").append(rdvPort).append('\n');
			node.append("use.only.rendezvous.seeds=true\n");
		}
		Files.write(new File(home, "node.properties").toPath(), node.toString().getBytes(StandardCharsets.ISO_8859_1));
		return home;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Starts a java process in the given home; its output goes to out.txt there.
	 */
	private Process start(File home, String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("--add-opens");
		command.add("java.base/java.lang=ALL-UNNAMED");
		command.add("-Djdk.crypto.KeyAgreement.legacyKDF=true");
		command.add("-Dnet.jxta.tls.principal=superedge");
		command.add("-Dnet.jxta.tls.password=superedgepw");
		command.add("-Dapp.runtime.dir=" + home.getAbsolutePath() + File.separator);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(home).redirectErrorStream(true)
				.redirectOutput(new File(home, "out.txt"));
		Process process = builder.start();
		processes.add(process);
		return process;
	}

	private static String read(File home) throws IOException {
		File out = new File(home, "out.txt");
		return out.exists() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * Waits until the output of a process holds the text; the process must not end before.
	 */
	private static String waitFor(Process process, File home, String text) throws Exception {
		long end = System.currentTimeMillis() + STEP_TIMEOUT;
		while (System.currentTimeMillis() < end) {
			String out = read(home);
			if (out.contains(text)) {
				return out;
			}
			if (!process.isAlive()) {
				break;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("No '" + text + "' from " + home.getName() + ":\n" + read(home));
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
				long end = System.currentTimeMillis() + STEP_TIMEOUT;
				PeerInfo other;
				while ((other = rs.getPeerManager().getPeerById(args[2])) == null || !other.isAvailable()) {
					if (System.currentTimeMillis() > end) {
						System.exit(1);
					}
					Thread.sleep(200);
				}
				byte[] data = new byte[SIZE];
				new Random(SIZE).nextBytes(data);
				ReplicaInfo ri = rs.replicate(data, TYPE, (byte) 0, true);
				System.out.println(REPLICATED + "crc=" + crc(data) + " pieces=" + ri.getPieceNbr() + " prio=" + ri.getPrio());
			}
			Thread.sleep(Long.MAX_VALUE);
		}

		private static long crc(byte[] data) {
			CRC32 crc = new CRC32();
			crc.update(data);
			return crc.getValue();
		}
	}
}
