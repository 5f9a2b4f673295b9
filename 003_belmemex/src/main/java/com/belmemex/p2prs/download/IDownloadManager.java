package com.belmemex.p2prs.download;

import com.belmemex.p2prs.dispatch.IEventManager;
import com.belmemex.p2prs.progress.IProgressUpdater;

/**
 * Interface {@link DownloadManagerImpl}
 */
public interface IDownloadManager
{
	/**
	 * Returns the dispatcher, which is also an event manager and holds the heavy data size
	 * setting.
	 */
	public IDownloadDispatcher getDownloadDispatcher();

	public IProgressUpdater getProgressUpdater();

	/**
	 * Getter eventManager
	 * @return {@link com.belmemex.p2prs.dispatch.IEventManager}
	 */
	public IEventManager getEventManager();

	/**
	 * Download process would not be started if false
	 * @return boolean
	 */
	public boolean isReady();
}
