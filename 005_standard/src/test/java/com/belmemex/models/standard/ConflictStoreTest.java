package com.belmemex.models.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.standard.StandardStoreFixture.RecordingConnector;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.repository.ObjectId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * One task changed on two peers, each peer in its own JVM with its own store as in the program:
 * each peer's change packet reaches the other, and ConcurrentVersionsService lets the newer
 * version win on both. The remote update that replaces the local version is announced before it
 * is stored, with the losing local version still readable: that is where the workplace's
 * ConflictListener copies it into the conflict bin.
 */
public class ConflictStoreTest {

	/**
	 * Peer B: gets the workspace as the fetch after an invitation does (dump, then restore),
	 * changes the task, writes its change packet, then receives peer A's packet and prints the
	 * task's subject. Arguments: dump file, workspace id, workspace name, login, task id, packet
	 * of A, file for the packet of B.
	 */
	public static void main(String[] args) throws Exception {
		IObjectManager om = StandardStoreFixture.newObjectManager("Peer B");
		DynamicSpace ds = om.addDynamicSpace(args[2], "", ObjectId.fromString(args[1]));
		FileInputStream dump = new FileInputStream(args[0]);
		om.restore(ds, dump);
		dump.close();
		IConnection b = om.getConnection(args[3], null, ds);
		RecordingConnector connector = new RecordingConnector();
		b.registerChangesAwareConnector(connector);

		Task task = (Task) b.getByObjectId(ObjectId.fromString(args[4]));
		String restored = task.getSubject();
		task.setSubject("newer, from B");
		task.storeSync();
		FileOutputStream out = new FileOutputStream(args[6]);
		out.write(connector.packets.get(connector.packets.size() - 1));
		out.close();

		connector.receiver.processData(new ObjectInputStream(new FileInputStream(args[5])), "packet-a");
		System.out.println("RESULT restored=" + restored + " now=" + ((Task) b.cleanObjectInCache(task)).getSubject());
		System.exit(0);
	}

	@Test
	public void newerVersionWinsOnBothPeers() throws Exception {
		RecordingConnector connector = new RecordingConnector();
		IConnection a = StandardStoreFixture.newWorkspace(StandardStoreFixture.newObjectManager("Peer A"), "Shared", null, connector);
		Task task = Task.newTaskInstance(a);
		task.setSubject("first");
		task.storeSync();

		File work = Files.createTempDirectory("belmemex-peers").toFile();
		try {
			exchange(a, connector, task, work);
		} finally {
			for (File file : work.listFiles()) {
				file.delete();
			}
			work.delete();
		}
	}

	private void exchange(IConnection a, RecordingConnector connector, Task task, File work) throws Exception {
		File dump = new File(work, "dump.bin");
		FileOutputStream out = new FileOutputStream(dump);
		a.dump(out);
		out.close();

		final List<String> seen = new ArrayList<String>();
		a.addObjectChangeListener(a.getRepositoryDescriptor().getClassDescriptor(Task.class), new IObjectChangeListener() {
			public void processBeforeChanging(ObjectBeforeChangeEvent event) {
				String line = event.getAction() + (event.isLocallyChanged() ? " local" : " remote")
						+ " incoming=" + ((Task) event.getObject()).getSubject();
				if (!event.isLocallyChanged()) {
					// the version the store still holds, read as the conflict bin reads it
					IConnection connection = event.getSource();
					Task stored = (Task) connection.getIteratorByOql(Task.class, "id = $1",
							new Object[] { event.getObject().getId().toString() }).next();
					connection.resetObject(stored);
					line += " stored=" + stored.getSubject();
				}
				seen.add(line);
			}

			public void processAfterChanged(ObjectAfterChangeEvent event) {
			}
		});
		task.setSubject("older, from A");
		task.storeSync();
		File packetA = new File(work, "a.bin");
		out = new FileOutputStream(packetA);
		out.write(connector.packets.get(connector.packets.size() - 1));
		out.close();
		Thread.sleep(20);

		File packetB = new File(work, "b.bin");
		String peerB = runPeerB(dump, a.getDynamicSpace(), a.getUser().getLoginName(), task.getId(), packetA, packetB);
		assertEquals("RESULT restored=first now=newer, from B", peerB);

		RecordingConnector fromB = new RecordingConnector();
		fromB.packets.add(Files.readAllBytes(packetB.toPath()));
		fromB.deliverLastTo(connector, "packet-b");
		assertEquals("newer, from B", ((Task) a.cleanObjectInCache(task)).getSubject());
		assertEquals("[1 local incoming=older, from A, 1 remote incoming=newer, from B stored=older, from A]",
				seen.toString());
	}

	private String runPeerB(File dump, DynamicSpace ds, String login, ObjectId task, File packetA, File packetB) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("-Dbelmemex.log.folder=" + dump.getParentFile().getAbsolutePath() + File.separator);
		command.add(ConflictStoreTest.class.getName());
		command.add(dump.getAbsolutePath());
		command.add(ds.getId().toString());
		command.add(ds.getName());
		command.add(login);
		command.add(task.toString());
		command.add(packetA.getAbsolutePath());
		command.add(packetB.getAbsolutePath());
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		String result = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			output.append(line).append('\n');
			if (line.startsWith("RESULT ")) {
				result = line;
			}
		}
		assertTrue("peer B did not end", process.waitFor(120, TimeUnit.SECONDS));
		assertTrue(output.toString(), result != null);
		return result;
	}
}
