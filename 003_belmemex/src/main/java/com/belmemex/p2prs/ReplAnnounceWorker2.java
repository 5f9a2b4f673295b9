/*
 * Keeps one shared background worker that sends an announce query to a list of peers, and lets
 * later callers swap in new data without starting another thread. getAnnounceWorker builds the
 * worker on its first call. On each later call it stores the data in the new* fields, raises
 * stopAtOnce under synchro and notifies the worker's monitor. doAsynchron loops forever: it waits
 * for stopAtOnce, copies the new* fields into the current ones, prepares the query and sends it to
 * each peer id. Before every peer it checks whether changed data should end the round early.
 * synchrowrk guards the single worker; synchro guards stopAtOnce and the handed-over data.
 */
package com.belmemex.p2prs;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.query.QueryResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Background worker which sends announce queries to the known peers.
 * A single instance is kept; further calls of getAnnounceWorker() hand
 * new data to it and wake it up.
 */
public class ReplAnnounceWorker2 extends BackgroundWorker
{
    private static final Log log = LogService.getLog(ReplAnnounceWorker2.class);
    /**
     * Raised while data waits to be loaded; the worker clears it under synchro once it has copied
     * the new* fields.
     */
    private static boolean stopAtOnce = false;
    private static String synchro = new String("RepWorker2_synchro_stopAtOnce");	
    private static String synchrowrk = new String("synchrowrk");
    private static ReplAnnounceWorker2 worker = null;
    /**
     * Read before each send, so a new value takes effect at the next peer even while a round goes
     * on; zero or less sends without a timeout.
     */
    private static long queryTimeout = 0L;
    
	public static ReplAnnounceWorker2 getAnnounceWorker(
			final QueryResponse presenceService, 
			PeerInfo[] knownPeers, 
			byte[] message, 
			boolean announceState, 
			long queryTimeout)
	{
		if (presenceService == null) {
			throw new NullPointerException("presenceService cannot be null");
		}
		if (knownPeers == null) {
			throw new NullPointerException("knownPeers cannot be null");
		}
		if ((message == null) || (message.length == 0)) {
			throw new NullPointerException("message cannot be null or empty");
		}

		ReplAnnounceWorker2 result = null;
		
		synchronized (synchrowrk) {
			// Only the creating call gets the worker back; every later call returns null, since
			// result stays unset.
			if (worker == null) {
				ReplAnnounceWorker2.queryTimeout = queryTimeout;
				worker = new ReplAnnounceWorker2(presenceService, knownPeers, message, announceState);
				result = worker;
			} else {
				if (!worker.isRunning()) {
					// the worker may not have been started yet, so wait a little
					log.error("Worker is not running. May be it's not still started. internalInterrupted=" + worker.internalInterrupted);
					// A worker marked interrupted by stop() or by an outside setRunning(false)
					// gets no grace wait and goes straight to the check below.
					if (worker.internalInterrupted) {

					} else {
						log.warn("internalInterrupted is false. Let's wait a little...");
						try {
							// Sleeps once for a second before checking again; an interrupt during
							// the sleep is re-set on the current thread.
							Thread.sleep(1000);
						} catch (InterruptedException e) {							
							Thread.currentThread().interrupt();
						}
					}
					
					if (!worker.isRunning()) {
						throw new IllegalStateException("Worker is not running. It must be started by ThreadPool");
					}
				}
				
				if (log.isDebugEnabled()) {
					log.debug("Restart worker: Begin status=" + announceState + ", knownPeers size=" + knownPeers.length);
				}

				ReplAnnounceWorker2.queryTimeout = queryTimeout;
				
				// The flag and all four values are set inside one block, so doAsynchron never
				// loads a mix of old and new data.
				synchronized(synchro) {
					if (log.isDebugEnabled()) {
						log.debug("Restart worker: Synchro (set new worker data), status=" + announceState + ", knownPeers size=" + knownPeers.length);
					}

					// ask doAsynchron to break and continue work with new parameters
					stopAtOnce = true;
					// set data to variables next will read them
					worker.newAnnounceState = announceState;
					worker.newpresenceService = presenceService;
					worker.newknownPeers = knownPeers;
					worker.newmessage = message;
				}
				
				// notify must be called while holding the worker's monitor, the same one wait
				// uses. If the worker is busy sending, the notify is lost, but the raised flag
				// keeps the worker from waiting again.
				synchronized (worker) {
					if (log.isDebugEnabled()) {
						log.debug("Restart worker: Notify");
					}

					worker.notify();
				}
			}
		}
		return result;
	}

	private QueryResponse newpresenceService = null;
	private PeerInfo [] newknownPeers = null;
	private byte[] newmessage = null;
	private boolean newAnnounceState;
	
	private QueryResponse presenceService = null;
	private PeerInfo [] knownPeers = null;
	private byte[] message = null;
	private boolean announceState;
	private Collection<String> peerIDs = new ArrayList<String>();
	
	/**
	 * internalRunning records the worker's own setRunning(true) so setRunning can tell foreign
	 * calls apart; internalInterrupted marks a stop from outside.
	 */
	private boolean internalRunning = false;
	private boolean internalInterrupted = false;

	// Building is allowed only using getAnnounceWorker()
	private ReplAnnounceWorker2(QueryResponse presenceService, PeerInfo[] knownPeers, byte[] message, boolean announceState) 
	{
		if (log.isDebugEnabled()) {
			log.debug("Create worker: status=" + announceState + ", knownPeers size=" + knownPeers.length);
		}

		internalRunning = false;
		setRunning(false);
		 
		this.presenceService = presenceService;
		this.knownPeers = knownPeers;
		this.message = message;
		this.announceState = announceState;

		newpresenceService = presenceService;
		newknownPeers = knownPeers;
		newmessage = message;
		newAnnounceState = announceState;

		// Raised here so the first doAsynchron pass loads the data at once instead of waiting for
		// a notify.
		stopAtOnce = true;
		
		if (log.isDebugEnabled()) {
			log.debug("Instance has been created");
		}		
	}

	public Object doAsynchron()
	{
		internalRunning = true;
		setRunning(true);
		
		do
		{
			// stopAtOnce is already set on the first run and after new data was handed over
			if (!stopAtOnce) {
				if (log.isDebugEnabled()) {
					log.debug("Going to sleep in doAsynchron()");
				}
	
				synchronized (this) {
					try {
						while (!stopAtOnce) {
							this.wait();
						}
					} catch (InterruptedException e) {
						log.error("!!!Interrupted - ReplAnnounceWorker is interrupted, I'll null the worker variable, if it'll be needed...");
						synchronized (synchrowrk) {
							// Clearing the shared worker lets the next getAnnounceWorker call
							// build a new one.
							worker = null;
						}
						// throw the exception to really stop the thread
						throw new RuntimeException(e);
					}
				}
			}
			
			synchronized (synchro) {
				if (stopAtOnce) {
					if (log.isDebugEnabled()) {
						log.debug("Before starting cycle in doAsynchron(), stopAtOnce is set, updating data...");
					}
	
					stopAtOnce = false;
					
					presenceService = newpresenceService;
					knownPeers = newknownPeers;
					
					peerIDs.clear();
					for (int i=0; i<knownPeers.length; i++) {
						peerIDs.add(knownPeers[i].getId());
					}
					
					message = newmessage;
					announceState = newAnnounceState;
				}
			}
				
			if (log.isDebugEnabled()) {
				log.debug("Started doAsynchron(). Need to send to " + knownPeers.length + " peers.");
			}
	
			// The presenceService monitor is held for the whole round, which keeps makeQuery and
			// that round's sends together against other code locking the same object.
			synchronized (presenceService) 
			{
				// including this instance to PresenceService
				presenceService.makeQuery(message);
				
				// send message to every presence provider
				for (Iterator<String> iter = peerIDs.iterator(); iter.hasNext(); )
				{
					// Checked before every peer, the first one included. If the state, peers or
					// message changed, the round breaks with the flag still up, so the next loop
					// pass skips the wait and loads the new data. Identical data just clears the
					// flag, and the round goes on.
					synchronized (synchro)
					{			
						// stopAtOnce is set when new data has been handed over meanwhile
						if (stopAtOnce) {
							if (log.isDebugEnabled()) {
								log.debug("Somebody has requested stopping of current operation. Stopping current work");
							}		
	
							// no need to break the cycle if nothing has been changed
							if (announceState != newAnnounceState 
							|| knownPeers.length != newknownPeers.length
							|| !Arrays.equals(knownPeers, newknownPeers)
							|| !Arrays.equals(message, newmessage)) {
								break;
							} else {
								if (log.isDebugEnabled()) {
									log.debug("Continue announcement - the same data: status=" + announceState + ", knownPeers size=" + knownPeers.length);
								}
								stopAtOnce = false;
							}								
						}
					}
					
					String peerId = iter.next();
					// A failed or refused send is only logged; the round carries on with the next
					// peer.
					try {
						if (queryTimeout > 0) {
							if (log.isDebugEnabled()) {
								log.debug("Sending message with timeout " + queryTimeout);
							}

							if (presenceService.sendQuery(peerId, queryTimeout)) {
								if (log.isDebugEnabled()) {
									log.debug("Sent OK message with timeout " + queryTimeout);
								}								
							} else {
								if (log.isDebugEnabled()) {
									log.debug("NOT Sent message with timeout " + queryTimeout);
								}								
							}
						} else {
							if (log.isDebugEnabled()) {
								log.debug("Sending message without timeout");
							}

							if (presenceService.sendQuery(peerId)) {
								if (log.isDebugEnabled()) {
									log.debug("Sent OK message without timeout");
								}								
							} else {
								if (log.isDebugEnabled()) {
									log.debug("NOT Sent message without timeout");
								}								
							}
						}
						if (log.isDebugEnabled()) {
							log.debug("Sent query to " + peerId);
						}
					} catch (Exception ex) {
						log.error("Failed to sendQuery to " + peerId, ex);
					}
				}
	
				// After a round the loop returns to the top and waits, unless new data arrived
				// meanwhile, even after the last peer check.
				if (log.isDebugEnabled()) {
					log.debug("Sending completed his work normally. Sleeping.");
				}
			}
		} while (true);
	}

	public void stop() {
		// internalRunning is cleared first, so a later setRunning(false) sees no mismatch and is
		// not reported.
		internalRunning = false;
		internalInterrupted = true;
		try {
			// The exception is thrown and caught only to put the caller's stack trace into the
			// log.
			throw new Exception("Tracing exception");
		} catch (Exception e) {
			log.error("Somebody called an interruption for ReplAnnounceWorker2. It's allowded only on closing application", e);
		}
		super.stop();					
	}
	
	protected void setRunning(boolean flag) {
		// A false value that this worker did not set marks it interrupted and logs the caller's
		// stack; the flag is passed on to the base class in every case.
		if (internalRunning != flag) {
			if (flag) {
				// ok
			} else {
				internalInterrupted = true;
				try {
					throw new Exception("Tracing exception");
				} catch (Exception e) {
					log.error("Somebody NOT ME called setRunning(false) for ReplAnnounceWorker2. It may be beacuse of stopping in threadpool. This should not happen!", e);
				}
			}
		}
		
		super.setRunning(flag);
	}
}
