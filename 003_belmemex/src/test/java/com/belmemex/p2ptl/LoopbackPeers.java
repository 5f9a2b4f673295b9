package com.belmemex.p2ptl;

import com.belmemex.p2ptl.edge.SuperEdge;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * Peers of a test (the product's super peer and edges) as separate java processes on 127.0.0.1,
 * each with its own home in a temporary folder and its own TCP port there. As a rule of the test
 * it creates the folder before the test, and after it ends the processes and removes the folder.
 */
public class LoopbackPeers extends ExternalResource {

	/** Longest wait for a step of a test. */
	public static final long STEP_TIMEOUT = 60000L;

	/** Prefix of the temporary folder. */
	private final String prefix;

	/** The home of each process is also its run-time folder (app.runtime.dir). */
	private final boolean runtimeDirs;

	/** The temporary folder holding the homes. */
	private File root;

	private final List<Process> processes = new ArrayList<Process>();

	/**
	 * @param prefix prefix of the temporary folder holding the homes
	 * @param runtimeDirs true to make the home of each process also its run-time folder
	 * (app.runtime.dir)
	 */
	public LoopbackPeers(String prefix, boolean runtimeDirs) {
		this.prefix = prefix;
		this.runtimeDirs = runtimeDirs;
	}

	@Override
	protected void before() throws IOException {
		root = Files.createTempDirectory(prefix).toFile();
	}

	@Override
	protected void after() {
		try {
			stopPeersAndRemoveHomes();
		} catch (Exception e) {
			throw new IllegalStateException("Peers not stopped or homes not removed: " + root, e);
		}
	}

	private void stopPeersAndRemoveHomes() throws Exception {
		for (Process process : processes) {
			process.destroy();
		}
		for (Process process : processes) {
			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		}
		try (Stream<Path> files = Files.walk(root.toPath())) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * A free TCP port on 127.0.0.1.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Home of a peer with a node.properties for TCP on 127.0.0.1 only, no multicast.
	 * 
	 * @param rdvPort port of the rendezvous, -1 for the rendezvous itself
	 */
	public File home(String name, int port, int rdvPort) throws IOException {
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

	/**
	 * Starts the super peer (SuperEdge -rdv) in the home "rdv" and waits until it is a rendezvous.
	 * 
	 * @return the port of the rendezvous, for the homes of the edges
	 */
	public int startRendezVous() throws Exception {
		int rdvPort = freePort();
		File rdv = home("rdv", rdvPort, -1);
		Process superEdge = start(rdv, SuperEdge.class.getName(), "-rdv");
		waitFor(superEdge, rdv, "RendezVous = true");
		return rdvPort;
	}

	/**
	 * Starts a java process in the given home; its output goes to out.txt there.
	 */
	public Process start(File home, String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("--add-opens");
		command.add("java.base/java.lang=ALL-UNNAMED");
		command.add("-Djdk.crypto.KeyAgreement.legacyKDF=true");
		command.add("-Dnet.jxta.tls.principal=superedge");
		command.add("-Dnet.jxta.tls.password=superedgepw");
		if (runtimeDirs) {
			command.add("-Dapp.runtime.dir=" + home.getAbsolutePath() + File.separator);
		}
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

	/**
	 * The output of the process started in the given home so far.
	 */
	public static String read(File home) throws IOException {
		File out = new File(home, "out.txt");
		return out.exists() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * Waits until the output of a process holds the text.
	 * 
	 * @param process the process, which must not end before; null if it may end
	 * @return the output
	 */
	public static String waitFor(Process process, File home, String text) throws Exception {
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
}
