package com.belmemex.p2prs;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.query.QueryResponse;

import java.util.Collection;
import java.util.Iterator;

/**
 * Each instance sends one announce round. When a newer instance starts, the older one skips its
 * round or stops it between peers, so only the latest finishes.
 */
public class ReplAnnounceWorker extends BackgroundWorker
{
    private static final Log log = LogService.getLog(ReplAnnounceWorker.class);
    /**
     * Latest started worker that has not yet entered the sending section, otherwise null. Guarded
     * by synchro.
     */
    private static Object stopAtOnce = null;
    /**
     * Built with new String so the lock object is never an interned literal shared with other
     * code.
     */
    private static String synchro = new String("synchro_stopAtOnce");	

	public static ReplAnnounceWorker getAnnounceWorker(final QueryResponse presenceService, Collection knownPeers, byte[] message)
	{
		return new ReplAnnounceWorker(presenceService, knownPeers, message);
	}

	private QueryResponse presenceService = null;
	private Collection knownPeers = null;
	private byte[] message = null;

	private ReplAnnounceWorker(QueryResponse presenceService, Collection knownPeers, byte[] message) 
	{
		this.presenceService = presenceService;
		this.knownPeers = knownPeers;
		this.message = message;
		if (log.isDebugEnabled()) {
			log.debug("Instance has been created");
		}		
	}

	public Object doAsynchron()
	{
		synchronized (synchro)
		{
			// mark this instance as the latest started one
			stopAtOnce = this; 
		}
				
		if (log.isDebugEnabled()) {
			log.debug("Entered into doAsynchron()");
		}		

		// Workers sharing one presence service send their rounds one after another.
		synchronized (presenceService) 
		{
			synchronized (synchro)
			{			
				// If another worker was started after this one, it will do
				// the sending, so this one skips its work.
			    if (this != stopAtOnce) 
			    {
					if (log.isDebugEnabled()) {
						log.debug("Entered into synchronized section, somebody else is waiting at it's  beginning, skipping work, let next thread does his work");
					}		
					return Boolean.FALSE;
			    } else {
					// Cleared so that a worker started later can signal this one by setting it
					// again.
					stopAtOnce = null;
					if (log.isDebugEnabled()) {
						log.debug("Entered into synchronized section OK, none is waiting at it's  beginning, continue working");
					}		
			    }
			}
			// including this instance to PresenceService
			presenceService.makeQuery(message);
			
			// send message to every presence provider
			for (Iterator iter = knownPeers.iterator(); iter.hasNext(); ) 
			{
				PeerInfo pi = (PeerInfo)iter.next();
				try 
				{
					presenceService.sendQuery(pi.getId());					
				} catch (Exception ex) {
					// A failing peer does not end the round.
					Logger.error(this, ex);
				}
				synchronized (synchro)
				{			
					// stopAtOnce is set again when another worker has been started
					// meanwhile; that worker takes over the sending.
					if (stopAtOnce != null) {
						if (log.isDebugEnabled()) {
							log.debug("Somebody has requested stopping of current operation and waits at the beginning of synchronized section. Stopping current work");
						}		
						return Boolean.FALSE;					
					}
				}
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Thread completed his work normally. Exiting.");
		}		

		return Boolean.TRUE;
	}

}
