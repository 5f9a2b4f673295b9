package com.belmemex.workplace.thread;

import com.belmemex.core.thread.pool.BasicCoWorker;

/**
 * The adapter reads this flag to pick the thread that runs doAsynchron.
 */
public interface SwtCoWorker extends BasicCoWorker {
	/** 
     * @return Returns if the job interacts with the gui
	 */
	public boolean isWithGuiInteraction();
}
