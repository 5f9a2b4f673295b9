package com.belmemex.models.standard;

import static org.junit.Assert.assertTrue;

import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Account;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.IChangesAwareConnector;
import com.belmemex.objectmanager.IChangesReceiver;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.objectmanager.ObjectManagerFactory;
import com.belmemex.repository.DeploymentPackageHelper;
import com.belmemex.repository.ModelInfo;
import com.belmemex.repository.ObjectId;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Store of the tests: a temporary runtime directory (app.runtime.dir, derby.system.home) set
 * before ObjectManagerFactory reads its settings, and global spaces and workspaces made from
 * the standard model's deployment jar by the calls the workplace makes (NewGlobalSpacePage,
 * GSAdapter.validateDescription, GSAdapter.createDynamicSpace).
 */
class StandardStoreFixture {

	/** Made by the build (maven-antrun-plugin in pom.xml) before the tests run. */
	static final File MODEL_JAR = new File("target/com.belmemex.models.standard.jar");

	private static File home;
	private static int globalSpaces;
	private static IConnection workspace;

	static synchronized File home() {
		if (home == null) {
			try {
				home = Files.createTempDirectory("belmemex-standard").toFile();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("app.runtime.dir", home.getAbsolutePath());
			System.setProperty("derby.system.home", home.getAbsolutePath());
			System.setProperty("derby.stream.error.file", new File(home, "derby.log").getAbsolutePath());
			System.setProperty("user.belmemex.name", "tester");
			final Path root = home.toPath();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try (Stream<Path> paths = Files.walk(root)) {
						paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
					} catch (IOException e) {
						// best effort
					}
				}
			});
		}
		return home;
	}

	/**
	 * A new global space of the standard model, registered in the personal store, with its
	 * database (NewGlobalSpacePage.getGlobalSpaceInfo, GSAdapter.validateDescription).
	 */
	static synchronized GlobalSpaceInfo newGlobalSpace(String name) throws Exception {
		home();
		assertTrue(MODEL_JAR + " is made by the build", MODEL_JAR.isFile());
		Account account = Personal.getAccount();
		GlobalSpaceInfo info = GlobalSpaceInfo.newGlobalSpaceInfoInstance(Personal.getConnection());
		info.setName(name);
		info.setDescription("");
		info.setDeploymentPackage(MODEL_JAR, MODEL_JAR.getName());
		ModelInfo model = DeploymentPackageHelper.getModelInfo(MODEL_JAR.getAbsolutePath());
		info.setOwnerAccountId(account.getId().toString());
		info.setOwnerPeerId(Personal.getComputer().getId().toString());
		info.setOwnerFullName(account.getFullName());
		info.setModelName(model.getName());
		info.setModelVersion(model.getVersion());
		info.setModelProvider(model.getProvider());
		info.setDatabaseName(ObjectManagerFactory.getDbProperties().get("database.objects.location")
				+ File.separator + "spaces" + File.separator + "GS_" + (++globalSpaces));
		info.setDatabaseHost(info.getId().toString());
		info.setDatabaseUser((String) ObjectManagerFactory.getDbProperties().get("database.objects.userName"));
		info.setDatabasePass((String) ObjectManagerFactory.getDbProperties().get("database.objects.password"));
		info.store();
		return info;
	}

	/**
	 * The object manager of a new global space (GSAdapter).
	 */
	static IObjectManager newObjectManager(String name) throws Exception {
		GlobalSpaceInfo info = newGlobalSpace(name);
		return ObjectManagerFactory.getInstance().createObjectManager(info, null);
	}

	/**
	 * A new workspace in the global space, with the local account as its manager, and that
	 * user's connection to it with a connector for the change packets (GSAdapter.createDynamicSpace,
	 * DSAdapter). A given id makes the same workspace on another peer.
	 */
	static IConnection newWorkspace(IObjectManager om, String name, ObjectId id) {
		return newWorkspace(om, name, id, new RecordingConnector());
	}

	static IConnection newWorkspace(IObjectManager om, String name, ObjectId id, RecordingConnector connector) {
		DynamicSpace ds = om.addDynamicSpace(name, "", id);
		Account account = Personal.getAccount();
		User user = ds.addUser(account.getAccountId(), null);
		user.setAccountId(account.getAccountId());
		user.updateFromAccount(account);
		ds.createDefaultUserGroups();
		user.addUserGroup(ds.getManagerUserGroup());
		user.store();
		ds.setObjectByRelation("CreatedBy", "user", user);
		ds.store();
		IConnection connection = om.getConnection(user.getLoginName(), null, ds);
		connection.registerChangesAwareConnector(connector);
		return connection;
	}

	/**
	 * One workspace shared by the tests of this JVM.
	 */
	static synchronized IConnection workspace() throws Exception {
		if (workspace == null) {
			workspace = newWorkspace(newObjectManager("Shared"), "Workspace", null);
		}
		return workspace;
	}

	/**
	 * Stands where the workplace's replication sits (DSAdapter): keeps each change packet the
	 * connection sends, and can hand packets to another peer's connection.
	 */
	static class RecordingConnector implements IChangesAwareConnector {

		final List<byte[]> packets = new ArrayList<byte[]>();
		IChangesReceiver receiver;

		public void setChangesReceiver(IChangesReceiver receiver) {
			this.receiver = receiver;
		}

		public void sendData(File file) {
			try {
				packets.add(Files.readAllBytes(file.toPath()));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Gives the last packet sent to the receiver of another connector, as replication does. */
		void deliverLastTo(RecordingConnector peer, String packetId) throws IOException {
			byte[] packet = packets.get(packets.size() - 1);
			peer.receiver.processData(new ObjectInputStream(new ByteArrayInputStream(packet)), packetId);
		}
	}
}
