package com.belmemex.workplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.models.personal.Account;
import com.belmemex.models.personal.PersonalSpaceOption;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.p2prs.replica.db.ReplicaDbUpgrade;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.security.LoginInfo;
import com.belmemex.workplace.init.InitializationHelper;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.PersonalStoreFixture;
import com.belmemex.workplace.services.PlatformFixture;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.VerificationStartupService;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.internal.runtime.Activator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The first start after login, up to the main window, without the screen: the version check of
 * the workbench's pre-start-up, and the sample spaces that finishing the profile wizard creates.
 */
public class FirstStartTest {

	/** Made by the build of 005_standard before this module's tests run. */
	private static final File MODEL_JAR = new File("../005_standard/target/com.belmemex.models.standard.jar");

	/** The sample document that samples.SampleFile.0.fileName names. */
	private static final String SAMPLE_DOCUMENT = "Belmemex_Sample_Document.txt";

	private static IConnection personal;

	/**
	 * Starts the workplace plug-in on a bundle laid out as the program's is: a Bundle-Version,
	 * and the standard model jar and the sample document at its root.
	 */
	@BeforeClass
	public static void startPlugin() throws Exception {
		PlatformFixture.start();
		personal = PersonalStoreFixture.open();
		if (WorkplacePlugin.getDefault().getBundle() != null) {
			return;
		}
		assertTrue(MODEL_JAR + " is made by the build", MODEL_JAR.isFile());
		File root = Files.createTempDirectory("belmemex-bundle").toFile();
		new File(root, "META-INF").mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "belmemex.workplace.test");
		manifest.getMainAttributes().putValue("Bundle-Version", "1.2.3");
		try (OutputStream out = new FileOutputStream(new File(root, "META-INF/MANIFEST.MF"))) {
			manifest.write(out);
		}
		Files.copy(MODEL_JAR.toPath(), new File(root, MODEL_JAR.getName()).toPath());
		try (InputStream in = FirstStartTest.class.getResourceAsStream("/" + SAMPLE_DOCUMENT)) {
			Files.copy(in, new File(root, SAMPLE_DOCUMENT).toPath());
		}
		BundleContext system = EclipseStarter.getSystemBundleContext();
		// Platform.asLocalURL turns bundle entries into files through the framework's URL
		// converter, which it finds with equinox.common's context; that bundle is not started here
		// as it is in the program.
		Field context = Activator.class.getDeclaredField("bundleContext");
		context.setAccessible(true);
		if (context.get(null) == null) {
			context.set(null, system);
		}
		for (File file : new File[] { root, new File(root, "META-INF"), new File(root, "META-INF/MANIFEST.MF"),
				new File(root, MODEL_JAR.getName()), new File(root, SAMPLE_DOCUMENT) }) {
			file.deleteOnExit();
		}
		Bundle bundle = system.installBundle("reference:" + root.toURI());
		bundle.start();
		WorkplacePlugin.getDefault().start(bundle.getBundleContext());
	}

	@Test
	public void firstStartStoresTheVersionAndLaterStartsCheckIt() {
		VerificationStartupService service = VerificationStartupService.getInstance();

		assertTrue(service.checkVersion());
		assertEquals("1.2.3", service.getPersonDataBaseVersion());
		assertTrue(service.checkVersion());

		PersonalSpaceOption stored = (PersonalSpaceOption) personal
				.getCollectionByOql(PersonalSpaceOption.class, "key=$1", new Object[] { "VERSION_NUMBER" })
				.iterator().next();
		stored.setValue("1.2.2");
		stored.store();
		try {
			assertFalse(service.checkVersion());
		} finally {
			stored.setValue("1.2.3");
			stored.store();
		}
	}

	@Test
	public void finishingTheProfileWizardCreatesTheSampleSpaces() throws Exception {
		startTransport();
		Account account = Personal.getAccount();
		account.setFirstName("Ann");
		account.store();

		InitializationHelper.createDefaultWorkspace();

		IGlobalSpaceAdapter globalSpace = null;
		for (IGlobalSpaceAdapter gs : SpacesService.getInstance().getGlobalSpaces()) {
			if (gs.getGlobalSpaceInfo().getName().startsWith("Ann")) {
				globalSpace = gs;
			}
		}
		assertNotNull(globalSpace);
		IDynamicSpaceAdapter workspace = InitializationHelper.getDefaultWorkspace();
		assertTrue(globalSpace.getDynamicSpaces().contains(workspace));
		Folder root = workspace.getRootFolder();
		assertEquals(1, root.getChildren().size());
		Folder sampleFolder = (Folder) root.getChildren().iterator().next();
		Set<String> classes = new HashSet<String>();
		for (Object object : sampleFolder.getObjects()) {
			classes.add(((BObject) object).getClassDescriptor().getFullName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("com.belmemex.models.standard.Note",
				"com.belmemex.models.standard.Document", "com.belmemex.models.standard.Discussion",
				"com.belmemex.models.standard.Task", "com.belmemex.models.standard.Link")), classes);
		// its maker manages it: the My Spaces buttons open, rename and delete it
		assertTrue(workspace.getConnection().getPermissionManager().isPermitted("DynamicSpace", "View"));
	}

	/**
	 * What the program does before the main window opens (WorkplaceApplication.start and the
	 * workbench's pre-start-up): the replica database version, the transport layer and the
	 * replication service. The node listens on the loopback address only, and its one rendezvous,
	 * also on the loopback address, is not there.
	 */
	private static void startTransport() throws Exception {
		File workDir = new File(Platform.getInstanceLocation().getURL().getPath());
		workDir.mkdirs();
		Properties node = new Properties();
		node.setProperty("tcp.enabled", "true");
		node.setProperty("tcp.port", String.valueOf(freePort()));
		node.setProperty("tcp.interface.address", "127.0.0.1");
		node.setProperty("http.enabled", "false");
		node.setProperty("use.multicast", "false");
		node.setProperty("rendezvous.seeds", "tcp://127.0.0.1:" + freePort());
		node.setProperty("use.only.rendezvous.seeds", "true");
		try (OutputStream out = new FileOutputStream(new File(workDir, "node.properties"))) {
			node.store(out, null);
		}
		ReplicaDbUpgrade.setCurrentBuildVersion(VerificationStartupService.getInstance().getWorkplaceVersion());
		TransportLayer tl = TransportLayer.getInstance();
		tl.setHome(workDir);
		TLConfigurator configurator = TLConfigurator.getInstance();
		configurator.setName(Personal.getComputer().getPeerId());
		configurator.configure();
		String accountId = Personal.getAccount().getAccountId();
		tl.create(new LoginInfo(accountId.toCharArray(), accountId.toCharArray()), false);
		RSManager.createReplicationService();
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
