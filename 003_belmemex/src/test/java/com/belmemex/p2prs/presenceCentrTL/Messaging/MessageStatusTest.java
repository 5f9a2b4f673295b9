/*
 * Checks MessageStatus resend timing: after sleeping 300 ms, longer than the 200 ms passed to the
 * constructor, a sent query needs resending, and setting STATUS_SENT again starts a new full wait.
 */
package com.belmemex.p2prs.presenceCentrTL.Messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageStatusTest {

	@Test
	public void resendWithoutAnswerWaitsAFullTimeoutAgain() throws Exception {
		Message query = new Message(Message.MSG_TYPE.MSG_TYPE_QUERY, 1, new byte[] {1});
		MessageStatus ms = new MessageStatus(null, MessageStatus.MODES.ASYNCHRO, query, "dest", 3, 200L);
		ms.setStatus(MessageStatus.STATUSES.STATUS_SENT);
		Thread.sleep(300L);
		assertTrue(ms.needToResendNow());
		ms.setStatus(MessageStatus.STATUSES.STATUS_SENT);
		assertFalse(ms.needToResendNow());
	}
}
