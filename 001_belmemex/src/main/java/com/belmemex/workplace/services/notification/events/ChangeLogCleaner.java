package com.belmemex.workplace.services.notification.events;

import com.belmemex.changelogs.bl.BLLayer;

/**
 * Scheduled task that deletes the change log entries older than the time-to-live of their class.
 */
public class ChangeLogCleaner implements Runnable {

	public void run() {
		BLLayer.deleteOutOfDateChanges();
	}
}
