package com.belmemex.p2prs.download;

import com.belmemex.p2prs.IReplicationService;

import java.sql.SQLException;

public class DownloadManagerFactory {
	
	
	/**
	 * Each call builds a new manager. SQLException comes from the DownloadManagerImpl constructor.
	 */
	public static final IDownloadManager newDownloadManager(IReplicationService service) throws SQLException {
		return new DownloadManagerImpl(service);
	}

	/**
	 * @param maxDownloads
	 *            set the maximum count of download sessions
	 */
	public static void setMaxDownloads(int maxDownloads) {
		// This sets a static field shared by every DownloadManagerImpl, and no range check is done
		// here.
		DownloadManagerImpl.maxSessions = maxDownloads;
	}

	/**
	 * @param sleepTime
	 *            the sleep time of the download manager
	 */
	public static void setDownloadManagerSleepTime(long sleepTime) {
		DownloadManagerImpl.sleepTime = sleepTime;
	}

	/**
	 * @return returns the maximum count of download sessions
	 */
	public static int getMaxDownloads() {
		return DownloadManagerImpl.maxSessions;
	}

	/**
	 * @return the sleep time of the download manager
	 */
	public static long getDownloadManagerSleepTime() {
		return DownloadManagerImpl.sleepTime;
	}
}
