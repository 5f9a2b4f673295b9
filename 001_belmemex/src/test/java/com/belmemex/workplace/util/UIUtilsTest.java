package com.belmemex.workplace.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * URL comparison when a URL is missing: one missing URL differs from any given one, two missing
 * ones are equal.
 */
public class UIUtilsTest {

	@Test
	public void oneMissingUrlIsUnequal() {
		assertFalse(UIUtils.areEqual(null, "www.belmemex.com"));
		assertFalse(UIUtils.areEqual("www.belmemex.com", null));
	}

	@Test
	public void twoMissingUrlsAreEqual() {
		assertTrue(UIUtils.areEqual(null, null));
	}

	@Test
	public void prefixesAreIgnored() {
		assertTrue(UIUtils.areEqual("http://www.belmemex.com", "belmemex.com"));
	}
}
