/*
 * Receives callbacks from CoreSession before, after or on failure of each object transfer.
 */
package com.belmemex.p2prs.core;

public interface SessionListener
{
	void beforeTransfer(SessionEvent event);
	
	void afterTransfer(SessionEvent event);
	
	void failTransfer (SessionEvent event);
}
