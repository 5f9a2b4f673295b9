package com.belmemex.p2prs.replica;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

/**
 * Helper class for generation of a new ruid. 
 */
public class Ruid {

	// log object for this class
	private static Log log = LogService.getLog(Ruid.class);

	// a flag for synchronizing ruid calculation
	private static String synchObject = new String("flag");

	private static Ruid instance = null;
	
	private Ruid() {
		//not used
	}
	
	/**
	 * generates a new Ruid
	 * 
	 * A RUID is a time-stamp in milliseconds taken from the current time.
	 * Waits until the clock has moved past the time at call entry, so that
	 * consecutive calls return distinct values.
	 *
	 * @return a newly generated ruid
	 */
	public static long newRuid() {
		long ruid;
		// One static lock serializes all callers in this JVM, so two threads cannot both read the
		// same millisecond.
		synchronized (synchObject) {
			long startTime = ReplicaInfo.getCurrentTime().getTimeInMillis();
			boolean interrupted = false;
			// Sleeps at least once, so each call takes 10 ms or more. With a forward-moving clock,
			// a start of 1000 returns about 1010, and the next call cannot return 1010 again.
			do {
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					// The interrupt is logged and remembered, and the wait continues until the clock
					// moves; the interrupt status is restored afterwards.
					log.warn("new Ruid() - Interupted ");
					interrupted = true;
				}
				ruid = ReplicaInfo.getCurrentTime().getTimeInMillis();
			} while (ruid == startTime);
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
			log.debug("Created ReplicaInfo. RUID=" + ruid);
		}
		return ruid;
	}
}
