package com.belmemex.p2ptl.query;

import static com.belmemex.p2ptl.LoopbackPeers.STEP_TIMEOUT;
import static com.belmemex.p2ptl.LoopbackPeers.freePort;
import static com.belmemex.p2ptl.LoopbackPeers.read;
import static com.belmemex.p2ptl.LoopbackPeers.waitFor;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2ptl.LoopbackPeers;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;

/**
 * A query sent by one edge is answered by the handler of another edge. The test starts the
 * product's super peer (SuperEdge -rdv) and two edges as separate processes, each with its own
 * home and TCP port on 127.0.0.1.
 */
public class QueryResponseTest {

	/** Handler id used on both edges. */
	private static final String HANDLER = "IQueryHandler<QueryResponseTest>";

	@Rule
	public final LoopbackPeers peers = new LoopbackPeers("p2p-query", false);

	@Test
	public void queryFromOneEdgeIsAnsweredByTheHandlerOfTheOther() throws Exception {
		int rdvPort = peers.startRendezVous();
		File answering = peers.home("edgeB", freePort(), rdvPort);
		File asking = peers.home("edgeA", freePort(), rdvPort);

		Process edgeB = peers.start(answering, Edge.class.getName(), "answer", answering.getPath(), "edgeB");
		peers.start(asking, Edge.class.getName(), "ask", asking.getPath(), "edgeA", "edgeB");
		waitFor(edgeB, answering, Edge.READY);

		String out = waitFor(null, asking, Edge.ANSWER);
		assertTrue(out, out.contains(Edge.ANSWER + "edgeB answers 'ping from edgeA'"));
		assertTrue(read(answering), read(answering).contains("QUERY: ping from edgeA"));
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
