package com.belmemex.core.thread.pool;

import java.util.EventListener;

/**
 * Listener for "will be activated" and "after run worker" events that come out of the ThreadPool from the thread pool classes.
 */
public interface ThreadPoolListener extends EventListener
{
	/**
	 * Called on the thread calling performWork, before the chosen thread is woken.
	 */
	public void workerWillBeActivated(ThreadPoolEvent e);
	
	/**
	 * Called on the worker thread after each run, and with null data after an idle wait was
	 * interrupted.
	 */
	public void afterRunWorker(WorkerEvent e);
}
