/*
 * Drives CUDClientCommunicationService end to end against files in a temporary folder. Class setup
 * points the store folder property at that folder and starts ServicesPlugin with proxy OSGi
 * objects. Each test then registers accounts, reads confirmation codes from the mail files the
 * store writes, and calls the service through its singleton. initService switches the account used
 * by later requests, so tests acting as two users call it again before each side's requests.
 * Accounts persist across the class's tests in the one folder, so each test that registers uses
 * names of its own.
 */
package com.belmemex.services.cud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belmemex.services.ServicesPlugin;
import com.belmemex.services.cud.criteria.SimpleCriteria;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDInvalidCfmCodeException;
import com.belmemex.services.cud.exceptions.CUDLoginFailedException;
import com.belmemex.services.cud.exceptions.CUDRegistrationFailedException;
import com.belmemex.services.cud.search.SearchResultWrapper;
import com.belmemex.services.cud.search.VersionedProfileResultWrapper;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.services.cud.userinfo.ContactAdapter;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Drives the CUD facade the way the program does, against the local CUD stand-in kept in a
 * temporary folder.
 */
public class CUDClientCommunicationServiceTest {

	/**
	 * Set once in startPlugin and deleted in removeFolder; accounts made by one test stay visible
	 * to later tests.
	 */
	private static File cudFolder;

	/**
	 * Points the stand-in at a temporary folder and starts the services plugin with a bundle whose
	 * entries are this module's resources, so that CUDServiceFactory finds cert/clntkey.
	 */
	@BeforeClass
	public static void startPlugin() throws Exception {
		cudFolder = Files.createTempDirectory("cud-test").toFile();
		// CUDStore reads this property on every call, so setting it before any request sends all
		// account, contact and mail files into the temporary folder.
		System.setProperty("belmemex.cud.dir", cudFolder.getPath());
		final Bundle bundle = (Bundle) proxy(Bundle.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// getEntry resolves the entry path as a class path resource with a leading slash;
				// every other method answers null, so methods with a primitive result must not be
				// called on this proxy.
				return method.getName().equals("getEntry") ? ServicesPlugin.class.getResource("/" + args[0]) : null;
			}
		});
		BundleContext context = (BundleContext) proxy(BundleContext.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return method.getName().equals("getBundle") ? bundle : null;
			}
		});
		// The constructor sets the static instance that getDefault returns; start then hands the
		// proxy context to Plugin.start.
		new ServicesPlugin().start(context);
	}

	@AfterClass
	public static void removeFolder() throws Exception {
		// Reverse order puts children before their parents, so each directory is already empty
		// when its own delete runs.
		Files.walk(cudFolder.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	private static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static CUDClientCommunicationService service() {
		return CUDClientCommunicationService.getInstance();
	}

	/**
	 * Leaves the account unconfirmed until confirmRegistration gets the mailed code.
	 */
	private static void register(String name, String password, String email) throws CUDCommunicationException {
		UserInfoAdapter user = new UserInfoAdapter();
		user.setUserID(name);
		user.setUserPasswd(password);
		user.setEmail(email);
		service().registerUser(user);
	}

	/**
	 * The code from the confirmation mail the stand-in wrote for this address.
	 */
	private static String mailedCode(String email) throws Exception {
		// Returns the code from the first mail in mail/ whose first line is the To header for
		// exactly this address.
		Pattern pattern = Pattern.compile("Confirmation code: (\\S+)");
		for (File mail : new File(cudFolder, "mail").listFiles()) {
			String text = new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8);
			Matcher matcher = pattern.matcher(text);
			// The newline after the address keeps one address from matching a longer one that
			// starts with it.
			if (text.startsWith("To: " + email + "\n") && matcher.find()) {
				return matcher.group(1);
			}
		}
		throw new AssertionError("No confirmation mail for " + email);
	}

	/**
	 * Every confirmed account gets the password "secret", which later tests pass to initService
	 * and userProfileView.
	 */
	private static void registerConfirmed(String name, String email) throws Exception {
		register(name, "secret", email);
		service().confirmRegistration(name, mailedCode(email));
	}

	@Test
	public void registerConfirmAndLogIn() throws Exception {
		register("alice.smith", "secret", "alice@example.org");
		try {
			// Differs from the first name only in case and uses another e-mail address, so the
			// expected refusal comes from the name alone.
			register("Alice.Smith", "other", "alice2@example.org");
			fail("a taken name must be refused");
		} catch (CUDRegistrationFailedException expected) {
		}
		// Logging in before confirmation is expected to ask for the code rather than fail as a bad
		// login.
		try {
			service().authorizeUser("alice.smith", "secret");
			fail("an unconfirmed account must ask for its code");
		} catch (CUDInvalidCfmCodeException expected) {
		}
		try {
			service().confirmRegistration("alice.smith", "WRONG123");
			fail("a wrong code must be refused");
		} catch (CUDInvalidCfmCodeException expected) {
		}
		service().confirmRegistration("alice.smith", mailedCode("alice@example.org"));
		try {
			// Differs from the registered password only in case, so passwords are expected to be
			// case-sensitive.
			service().authorizeUser("alice.smith", "Secret");
			fail("a wrong password must be refused");
		} catch (CUDLoginFailedException expected) {
		}
		service().authorizeUser("alice.smith", "secret");
	}

	@Test
	public void updateProfileAndReadItWithItsVersion() throws Exception {
		registerConfirmed("bob.jones", "bob@example.org");
		CUDClientCommunicationService.initService("bob.jones", "secret");
		long version = service().getProfileVersion("bob.jones");

		UserInfoAdapter profile = service().getUserProfile("bob.jones");
		profile.setFirstName("Bob");
		profile.setCompany("Acme Widgets");
		profile.setBelmemexID("urn:jxta:peer-bob");
		service().updateUserProfile(profile);

		// One update is expected to raise the version by exactly one, e.g. from v to v + 1.
		assertEquals(version + 1, service().getProfileVersion("bob.jones"));
		assertEquals("urn:jxta:peer-bob", service().getBelmemexId("bob.jones"));
		// Only profiles newer than the version given per name are returned: passing v yields the v
		// + 1 profile, while passing v + 1 yields an empty list.
		List<VersionedProfileResultWrapper> newer = service().userProfileView("bob.jones", "secret",
				Arrays.asList("bob.jones"), Arrays.asList(version));
		assertEquals(1, newer.size());
		assertEquals(version + 1, newer.get(0).getVersion());
		assertEquals("Acme Widgets", newer.get(0).getUserInfoAdapter().getCompany());
		assertTrue(service().userProfileView("bob.jones", "secret", Arrays.asList("bob.jones"),
				Arrays.asList(version + 1)).isEmpty());
	}

	@Test
	public void idLookupWithRefusedLoginFails() throws Exception {
		// This name was never registered, so its login is refused.
		CUDClientCommunicationService.initService("nobody.here", "secret");
		try {
			service().getBelmemexId("bob.jones");
			fail("a refused request must not look like an unknown name");
		} catch (Exception expected) {
			// Catching Exception and then checking the type turns any other exception into an
			// assertion failure instead of a pass.
			assertTrue(expected instanceof CUDCommunicationException);
		}
	}

	@Test
	public void searchFindsMatchingProfiles() throws Exception {
		registerConfirmed("eve.miller", "eve@example.org");
		registerConfirmed("frank.miller", "frank@example.org");
		CUDClientCommunicationService.initService("eve.miller", "secret");
		UserInfoAdapter profile = service().getUserProfile("eve.miller");
		profile.setCompany("Globex");
		service().updateUserProfile(profile);

		// The one-element array lets the anonymous listener hand back its result; reading it right
		// after startSimpleSearch returns expects the listener to have been called before that
		// return.
		final Object[] response = new Object[1];
		service().registerCudUIListener(new ICudUIListener() {
			public String getListenerId() {
				return "test";
			}

			public void handleCUDResponse(Object result) {
				response[0] = result;
			}
		});
		// Both accounts match "miller", but only eve's profile has Globex, so the single expected
		// hit shows every word must match.
		service().startSimpleSearch(new SimpleCriteria("miller globex"), "test");
		BaseUserInfo[] users = ((SearchResultWrapper) response[0]).users;
		assertEquals(1, users.length);
		assertEquals("eve.miller", users[0].getUserID());
	}

	@Test
	public void addAndConfirmContactBetweenTwoAccounts() throws Exception {
		registerConfirmed("carol.white", "carol@example.org");
		registerConfirmed("dave.black", "dave@example.org");

		CUDClientCommunicationService.initService("carol.white", "secret");
		ContactAdapter asked = service().addBelmemexContacts(new String[] { "dave.black" }, true).get(0);
		assertEquals("dave.black", asked.getBelmemexName());
		// "P" on the requester's side, and isMyContact is true because carol made the request.
		assertEquals("P", asked.getStatus());
		assertTrue(asked.isMyContact());

		CUDClientCommunicationService.initService("dave.black", "secret");
		ContactAdapter request = service().getContactList().get(0);
		assertEquals("carol.white", request.getBelmemexName());
		assertFalse(request.isMyContact());
		// The addressee sees the request as not his own and gets the check code needed to confirm
		// it.
		assertNotNull(request.getCheckCode());
		try {
			service().confirmContact(request.getId(), "WRONG", true);
			fail("a wrong check code must be refused");
		} catch (CUDCommunicationException expected) {
		}
		// The right check code is expected to turn the contact to "A".
		assertEquals("A", service().confirmContact(request.getId(), request.getCheckCode(), true).get(0).getStatus());

		CUDClientCommunicationService.initService("carol.white", "secret");
		List<ContactAdapter> carols = service().getContactList();
		assertEquals(1, carols.size());
		assertEquals("A", carols.get(0).getStatus());
		// Carol sees the same contact accepted, with a version higher than at request time, so
		// confirming is expected to raise the version.
		assertTrue(carols.get(0).getVersion() > asked.getVersion());
	}
}
