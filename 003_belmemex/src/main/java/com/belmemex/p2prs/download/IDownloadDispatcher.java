package com.belmemex.p2prs.download;

import com.belmemex.p2prs.dispatch.IEventManager;

/**
 * Interface Download Dispatcher
 */
public interface IDownloadDispatcher extends IEventManager
{
	/**
	 * Enables controlling of large files downloading
	 * @param enable - boolean
	 */
	public void enableDynamics(boolean enable);

	/**
	 * Getter predefined size
	 * @return size
	 */
	public int getHeavyDataSize();

	/**
	 * Setter predefined size
	 * @param size
	 */
	public void setHeavyDataSize(int size);
}
