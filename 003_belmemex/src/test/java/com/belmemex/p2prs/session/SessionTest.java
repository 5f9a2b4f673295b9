package com.belmemex.p2prs.session;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionTest {

	@Test
	public void sleepTimeFollowsBandwidthNotAMultipleOfTheRoundSize() {
		// 2000 bytes per round at 3999 bytes/sec take about 500 ms
		assertEquals(500L, Session.calculateSleepTime(3999, 1, 2000));
	}
}
