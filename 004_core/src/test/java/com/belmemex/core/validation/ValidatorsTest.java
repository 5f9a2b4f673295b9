/*
 * Tests the email validator and the country and language tables. The email test asserts which
 * mailbox strings count as valid and that null is rejected. The locale test asserts lookups from
 * code to name and from name to code in both directions.
 */
package com.belmemex.core.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.belmemex.core.locale.BaseLocale;
import com.belmemex.core.locale.Countries;
import com.belmemex.core.locale.Languages;

public class ValidatorsTest {

	@Test
	public void emailValidatorAcceptsOnlyWholeMailboxes() {
		assertTrue(EmailValidator.validateEmail("john.smith@example.org"));
		assertFalse(EmailValidator.validateEmail("john.smith@example"));
		assertFalse(EmailValidator.validateEmail("john smith@example.org"));
		assertFalse(EmailValidator.validateEmail("@example.org"));
		assertFalse(EmailValidator.validateEmail(null));
	}

	@Test
	public void localeTablesMapNamesAndCodesBothWays() {
		Countries countries = Countries.getInstance();
		assertEquals("Germany", countries.valueOf("DE"));
		assertEquals("DE", countries.codeOf("Germany"));
		assertEquals("de", Languages.getInstance().codeOf("German"));
		// The first entry of values() must be the placeholder that maps to NOT_AVAILABLE_CODE.
		assertEquals(BaseLocale.NOT_AVAILABLE_CODE, countries.codeOf(countries.values()[0]));
		// An unknown code gives null rather than an exception.
		assertNull(countries.valueOf("??"));
	}
}
