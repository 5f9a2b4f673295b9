package com.belmemex.p2ptl.query;

import static org.junit.Assert.assertTrue;

import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.edge.SuperEdge;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A query sent by one edge is answered by the handler of another edge. The test starts the
 * product's super peer (SuperEdge -rdv) and two edges as separate processes, each with its own
 * home and TCP port on 127.0.0.1.
 */
public class QueryResponseTest {

	/** Handler id used on both edges. */
	private static final String HANDLER = "IQueryHandler<QueryResponseTest>";

	/** Longest wait for a step of the test. */
	private static final long STEP_TIMEOUT = 60000L;

	private File root;

	private final List<Process> processes = new ArrayList<Process>();

	@Before
	public void createHomes() throws IOException {
		root = Files.createTempDirectory("p2p-query").toFile();
	}

	@After
	public void stopPeersAndRemoveHomes() throws Exception {
		for (Process process : processes) {
			process.destroy();
		}
		for (Process process : processes) {
			if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		}
		try (Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
			files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void queryFromOneEdgeIsAnsweredByTheHandlerOfTheOther() throws Exception {
		int rdvPort = freePort();
		File rdv = home("rdv", rdvPort, -1);
		File answering = home("edgeB", freePort(), rdvPort);
		File asking = home("edgeA", freePort(), rdvPort);

		Process superEdge = start(rdv, SuperEdge.class.getName(), "-rdv");
		waitFor(superEdge, rdv, "RendezVous = true");

		Process edgeB = start(answering, Edge.class.getName(), "answer", answering.getPath(), "edgeB");
		start(asking, Edge.class.getName(), "ask", asking.getPath(), "edgeA", "edgeB");
		waitFor(edgeB, answering, Edge.READY);

		String out = waitFor(null, asking, Edge.ANSWER);
		assertTrue(out, out.contains(Edge.ANSWER + "edgeB answers 'ping from edgeA'"));
		assertTrue(read(answering), read(answering).contains("QUERY: ping from edgeA"));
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
	 * Waits until the output of a process holds the text.
	 * 
	 * @param process the process, which must not end before; null if it may end
	 */
	private static String waitFor(Process process, File home, String text) throws Exception {
		long end = System.currentTimeMillis() + STEP_TIMEOUT;
		while (System.currentTimeMillis() < end) {
			String out = read(home);
			if (out.contains(text)) {
				return out;
			}
			if (process != null && !process.isAlive()) {
				break;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("No '" + text + "' from " + home.getName() + ":\n" + read(home));
	}

	/**
	 * An edge for the test: joins the Primary Domain through the rendezvous of its node.properties
	 * and registers the test handler, which answers each query. "ask" sends a query to the named
	 * peer until the answer arrives.
	 * <p>
	 * Arguments: answer|ask home name [target]
	 */
	public static final class Edge {

		static final String READY = "READY";

		static final String ANSWER = "ANSWER: ";

		public static void main(String[] args) throws Exception {
			final String name = args[2];
			TransportLayer tl = TransportLayer.getInstance();
			tl.setHome(new File(args[1]));
			TLConfigurator configurator = TLConfigurator.getInstance();
			configurator.setName(name);
			configurator.configure();
			tl.create(new LoginInfo("principal".toCharArray(), "password".toCharArray()), false);

			final String[] answer = new String[1];
			QueryResponse queryResponse = new QueryResponse(HANDLER, PrimaryDomain.getInstance(), new IQueryHandler() {
				public void processQuery(QueryEvent event, OutputStream out) {
					try {
						String query = new String(readAll(event.getQuery()), StandardCharsets.UTF_8);
						System.out.println("QUERY: " + query);
						out.write((name + " answers '" + query + "'").getBytes(StandardCharsets.UTF_8));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				public void processResponse(QueryEvent event) {
					try {
						synchronized (answer) {
							answer[0] = new String(readAll(event.getQuery()), StandardCharsets.UTF_8);
							answer.notifyAll();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, true);
			System.out.println(READY);

			if ("ask".equals(args[0])) {
				long end = System.currentTimeMillis() + STEP_TIMEOUT;
				while (System.currentTimeMillis() < end) {
					synchronized (queryResponse) {
						queryResponse.makeQuery(("ping from " + name).getBytes(StandardCharsets.UTF_8));
						queryResponse.sendQuery(args[3], 1000L, false);
					}
					synchronized (answer) {
						answer.wait(3000L);
						if (answer[0] != null) {
							System.out.println(ANSWER + answer[0]);
							System.exit(0);
						}
					}
				}
				System.exit(1);
			}
			Thread.sleep(Long.MAX_VALUE);
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int n;
			while ((n = in.read(buff)) != -1) {
				out.write(buff, 0, n);
			}
			return out.toByteArray();
		}
	}
}
