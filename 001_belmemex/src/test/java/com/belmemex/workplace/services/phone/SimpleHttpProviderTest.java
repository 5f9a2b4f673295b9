package com.belmemex.workplace.services.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmemex.phone.PhoneStandIn;
import com.belmemex.workplace.services.PlatformFixture;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

/**
 * The provider the program uses (SimpleHttpProvider) against the phone program's stand-in (stubs),
 * at the address and port of the phone preferences: each request reaches the phone, and each reply
 * is read back into the result the phone service acts on.
 */
public class SimpleHttpProviderTest {

	@Test
	public void requestsReachThePhoneAndRepliesComeBack() throws Exception {
		PlatformFixture.start();
		// The plug-in's preference store (the instance preferences of its bundle) needs the
		// framework's preferences service; here the same keys live in memory.
		final PreferenceStore preferences = new PreferenceStore();
		new WorkplacePlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		};
		File folder = Files.createTempDirectory("belmemex-phone").toFile();
		PhoneStandIn phone = new PhoneStandIn(folder, 0);
		try {
			preferences.setValue("workplace.phone.address", "127.0.0.1");
			preferences.setValue("workplace.phone.port", Integer.toString(phone.getPort()));
			preferences.setValue("workplace.phone.response.timeout", 5);
			SimpleHttpProvider provider = new SimpleHttpProvider();

			assertTrue(provider.login("alice", "secret").isSuccessfull());
			assertTrue(provider.isLogin());
			assertTrue(provider.makeCall("+1 555 0100").isSuccessfull());
			assertTrue(provider.makeConference(new String[] { "bob", "555 0199" }).isSuccessfull());
			CPInteractionResult balance = provider.getBalance();
			assertTrue(balance.isSuccessfull());
			assertEquals("100.00", balance.getAttachment().get("accountBalance"));
			assertEquals("USD", balance.getAttachment().get("accountCurrencyCode"));
			assertEquals("USD", balance.getAttachment().get("baseCurrencyCode"));

			CPInteractionResult noNumber = provider.makeCall("");
			assertEquals(CPInteractionResult.CALL_FAILED, noNumber.getCode());
			assertFalse(provider.isLogin());
			assertTrue(provider.logout().isSuccessfull());

			List<String> log = Files.readAllLines(new File(folder, PhoneStandIn.LOG).toPath(), StandardCharsets.UTF_8);
			assertEquals(6, log.size());
			assertTrue(log.get(0), log.get(0).endsWith("wpapi_wp_api__login(\"1.0.0.0\", \"alice\", \"***\")"));
			assertTrue(log.get(1), log.get(1).endsWith("wpapi_wp_api__makeCall(\"+1 555 0100\")"));
			assertTrue(log.get(2), log.get(2).endsWith("wpapi_wp_api__makeConference(\"bob\", \"555 0199\")"));
			assertTrue(log.get(3), log.get(3).endsWith("wpapi_wp_api__getBalance()"));
			assertTrue(log.get(5), log.get(5).endsWith("wpapi_wp_api__logout()"));
		} finally {
			phone.stop();
		}
	}
}
