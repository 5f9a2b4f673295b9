/*
 * Claims "space-1" through the registry's lock service and, while the first handler holds it,
 * claims the same key again from inside.
 */
package com.belmemex.core.locking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.belmemex.core.registry.SystemRegistry;

public class LockServiceBelmemexTest {

	@Test
	public void aHeldLockRefusesASecondClaimUntilReleased() throws Exception {
		final LockService locks = SystemRegistry.getLockService();
		Object result = locks.execute(new HashMap(), new LockHandler() {
			public Object doSingleSynch(Map params) throws Exception {
				assertTrue(locks.isLocked("space-1"));
				try {
					// The nested execute must throw AllreadyInUseException instead of running its
					// handler; the key stays locked for the whole outer call and is free once it
					// returns.
					locks.execute(new HashMap(), new LockHandler() {
						public Object doSingleSynch(Map params) {
							return "second";
						}
					}, "space-1");
					fail("a held lock was claimed twice");
				} catch (AllreadyInUseException expected) {
				}
				return "first";
			}
		}, "space-1");
		assertEquals("first", result);
		assertFalse(locks.isLocked("space-1"));
	}
}
