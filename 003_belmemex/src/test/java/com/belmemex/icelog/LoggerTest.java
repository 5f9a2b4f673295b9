/*
 * Checks that Logger.append, given more text than the static buffer has room for, keeps only the
 * leading characters that fit.
 */
package com.belmemex.icelog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoggerTest {

	@Test
	public void textLongerThanTheRemainingSpaceKeepsWhatFits() {
		synchronized (Logger.class) {
			Logger.clear();
			Logger.append(Logger.MAX_MESSAGE_LENGTH - 10);
			// With 10 places left, only the first 10 of these 30 characters fit.
			Logger.append("abcdefghijklmnopqrstuvwxyz0123", 30, false);
			assertEquals(Logger.MAX_MESSAGE_LENGTH, Logger.msgLength);
			assertEquals("abcdefghij", new String(Logger.message, Logger.MAX_MESSAGE_LENGTH - 10, 10));
			Logger.clear();
		}
	}
}
