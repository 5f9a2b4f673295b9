package com.belmemex.p2prs.queue;

/**
 * The Queue Tuner 
 */
public class QueueTuner {
	
	/**
	 * Off by default, so maintenance deletes nothing until it is set.
	 */
	private boolean deleteReplicated = false;

	/** Parameter switching the replicated delete process On.
	 * @return
	 */
	public boolean deleteReplicated() {
		return deleteReplicated;
	}

	public void setDeleteReplicated(boolean deleteReplicated) {
		this.deleteReplicated = deleteReplicated;
	}
}
