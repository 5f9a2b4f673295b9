/*
 * Round trips a DomainInfo through Domain.describe and Domain.getInfo: the text description must
 * give back the name passed to getInfo together with the principal and password of the original.
 */
package com.belmemex.p2ptl.domain;

import static org.junit.Assert.assertEquals;

import com.belmemex.p2ptl.security.DomainInfo;

import org.junit.BeforeClass;
import org.junit.Test;

public class DomainTest {

	@BeforeClass
	public static void allowDesKeyAgreement() {
		// read once, when the first DH secret is generated
		System.setProperty("jdk.crypto.KeyAgreement.legacyKDF", "true");
	}

	@Test
	public void descriptionOfADomainReadsBackItsPrincipalAndPassword() throws Exception {
		// The last argument is null here; only the name, principal and password are checked.
		DomainInfo info = new DomainInfo("Team domain", "principal1".toCharArray(), "password1".toCharArray(), null);

		String description = Domain.describe(info);
		DomainInfo read = Domain.getInfo("Team domain", description);

		assertEquals("Team domain", read.getName());
		assertEquals("principal1", String.valueOf(read.getPrincipal()));
		assertEquals("password1", String.valueOf(read.getPassword()));
	}

	@Test
	public void descriptionKeepsAPasswordWithASemicolon() throws Exception {
		// The test fails if the round trip splits or cuts the password at the ';' it contains.
		DomainInfo info = new DomainInfo("Team domain", "principal1".toCharArray(), "pass;word1".toCharArray(), null);

		DomainInfo read = Domain.getInfo("Team domain", Domain.describe(info));

		assertEquals("principal1", String.valueOf(read.getPrincipal()));
		assertEquals("pass;word1", String.valueOf(read.getPassword()));
	}
}
