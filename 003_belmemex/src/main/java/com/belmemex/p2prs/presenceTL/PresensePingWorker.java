/*
 * Background worker that sends the current presence message as a query to a set of peers, retries
 * each on its own schedule and sleeps until the earliest pending send time. Callers feed it
 * through renewSendData or sendNow, which store the message and place peers into two static lists:
 * preProcessBuffer collects waiting peers and inProgress holds the batch being worked on. Each
 * doAsynchron cycle moves the buffer into inProgress when that list is empty, walks it from the
 * head, and sends, defers or drops each peer, putting sent and deferred ones back at the buffer
 * tail. updatePeerState records answers that later cycles skip, and setNext_step_at guards the
 * shared stop flag and the wake time.
 */
package com.belmemex.p2prs.presenceTL;

import com.belmemex.core.log.Logger;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.p2ptl.query.QueryResponse;

import java.util.LinkedList;

public class PresensePingWorker extends BackgroundWorker {
	private static final Logger			log				= Logger.getLogger(PresensePingWorker.class);
	/**
	 * Values of stopAtOnce; setNext_step_at allows only some transitions between them, and
	 * STOP_VALUE_NULL is passed to change next_step_at without touching the flag.
	 */
	private static final int			STOP_VALUE_EXCLUSIVE		= 2;
	private static final int			STOP_VALUE_ORDINARY			= 1;
	private static final int			STOP_VALUE_NULL				= 0;
	private static final int			STOP_VALUE_NEGATIVE			= -1;
	/**
	 * Absolute time in milliseconds of the next cycle; the initial 0 lets the first cycle run
	 * without waiting, and Long.MAX_VALUE means wait until notified.
	 */
	private long next_step_at = 0;
	/**
	 * Static, so one stop request is seen by every instance; the send loop keeps going only while
	 * it equals STOP_VALUE_NEGATIVE.
	 */
	private static int					stopAtOnce					= STOP_VALUE_NEGATIVE;
	/**
	 * Timeout handed to sendQuery; a negative value selects the overload without a timeout.
	 */
	private long						queryTimeout				= 0;
	private QueryResponse		presenceService				= null;
	/**
	 * Both lists are static and shared by all instances; wherever both locks are held together,
	 * inProgress is locked before preProcessBuffer.
	 */
	private static LinkedList<PeerPingInfo>	inProgress		= new LinkedList<PeerPingInfo>();
	private static LinkedList<PeerPingInfo>	preProcessBuffer= new LinkedList<PeerPingInfo>();

	private byte[]			message 	= null;
	
	private boolean internalRunning = false;
	private boolean internalInterrupted = false; 
	
	private boolean	workerInActiveCycle	= false;
	/**
	 * Stamp of the latest status report; updatePeerState compares an incoming stamp with it.
	 */
	private static long localStatusReportTime=Long.MIN_VALUE;
	private static long localStatus=Long.MIN_VALUE;
	/**
	 * new String gives a private monitor object, unlike an interned literal that other code could
	 * also lock.
	 */
	private final String messageSync=new String("MessageSynch");

	PresensePingWorker(QueryResponse presenceService) {
		if (log.isDebugEnabled())
			log.debug("Instance created");
		this.presenceService = presenceService;
	}
	

	private void removeFrom(PeerPingInfo desiredElement, LinkedList<PeerPingInfo> queue) {
		synchronized(queue){
			queue.remove(desiredElement);
		}
	}

	/**
	 * Puts one peer at the head of inProgress so the next cycle sends to it before any other; it
	 * also replaces the message used for all later sends, and it does not wake a sleeping worker.
	 */
	public void sendNow(PeerPingInfo desiredElement, byte[] mes) {
		if (log.isDebugEnabled())
			log.debug("send to one peer: "+desiredElement);
		setMessage(mes);
		removeFrom(desiredElement,PresensePingWorker.preProcessBuffer);
		moveToHead(desiredElement);
	}


	/**
	 * Drops every queued peer from both lists, taking the locks in the shared order.
	 */
	public static void doRefresh(){
		log.debug("Refresh peers ...");
		//clear all list
		synchronized(inProgress){
			synchronized(preProcessBuffer){
				inProgress.clear();
				preProcessBuffer.clear();
			};
		}
	}

	/**
	 * When sendToOne is set and exactly one peer is given, that peer goes to the head via sendNow
	 * and queryTimeout stays unchanged; otherwise peers not yet queued join the buffer tail. The
	 * worker is not notified here, so new peers are handled at its next wake, for example after
	 * resumeOperating.
	 */
	public void renewSendData(PeerPingInfo[] knownPeers, byte[] newMessage,long queryTimeout, boolean doRefresh, boolean sendToOne, int newLocalStatus, final long newStamp){
		if (log.isDebugEnabled())
			log.debug("Report Local Status - renewSendData invoked! doRefresh = "+doRefresh+"; sendToOne = "+sendToOne+"; newLocalStatus = "+newLocalStatus+"("+localStatus+"); newStamp = "+newStamp+"("+localStatusReportTime+")");		
		if (presenceService==null)
			throw new NullPointerException("presenceService cannot be null");
		if (knownPeers==null)
			throw new NullPointerException("knownPeers cannot be null");
		if (newMessage==null || newMessage.length==0)
			throw new NullPointerException("message cannot be null or empty");

		if(doRefresh)
			doRefresh();

		// Stored in statics before peers are queued, so answers carrying any other stamp reach
		// setState with false.
		localStatusReportTime=newStamp;
		localStatus=newLocalStatus;		

		if(sendToOne && knownPeers.length==1){
			sendNow(knownPeers[0], newMessage);
			return;
		}

		setMessage(newMessage);
		addAllNotExistedToTail(knownPeers);
		if (log.isDebugEnabled())
			log.debug("Renewing data");

		this.queryTimeout=queryTimeout;
	}

	
	/**
	 * Read for each send, so a message replaced by renewSendData also applies to peers queued
	 * before it.
	 */
	private byte[] getMessage() {
		final byte[] currentMessage;
		synchronized (messageSync)
		{
			currentMessage=message;
		}
		return currentMessage;
	}

	/**
	 * A peer already in inProgress is skipped and addIfNewElementToTail skips one already in the
	 * buffer, so this call adds no second equal entry to either list.
	 */
	private void addAllNotExistedToTail(PeerPingInfo[] newQueue){
		synchronized(inProgress){
			synchronized(preProcessBuffer){
				for(PeerPingInfo peer: newQueue){
					if(!inProgress.contains(peer))
						addIfNewElementToTail(peer);
				}
			}
		}
	}


	private void setMessage(byte[] msg) {
		if (log.isDebugEnabled())
			log.debug("Set Message: "+msg);
		synchronized (messageSync)
		{
			this.message=msg;
		}
	}

	/**
	 * False while the worker sleeps before a cycle, true from the refill of inProgress onward; a
	 * cycle started without waiting keeps it true.
	 */
	public boolean isWorkerInActiveCycle(){
		return workerInActiveCycle;
	}
	
	/**
	 * Only logs; it changes neither stopAtOnce nor the wait.
	 */
	public void interruptCurrentOperation() {
		
		if (log.isDebugEnabled())
			log.debug("Current operation interrupt is called");
	}

	
	/**
	 * Wakes the worker if it is in wait(); the notify has no effect when the worker is not waiting
	 * at that moment.
	 */
	public void resumeOperating() {
		if (log.isDebugEnabled())
			log.debug("Resuming is called");

		synchronized (this) {
			notify();
			
		}
	}	

	/**
	 * Returns the queued instance equal to the argument, or the argument itself if none matches;
	 * the caller holds the inProgress lock.
	 */
	private PeerPingInfo findElement(PeerPingInfo desiredElement) {

		for (PeerPingInfo presenceInfo : PresensePingWorker.inProgress)  {
			if (presenceInfo.equals(desiredElement)) {
				return presenceInfo;
			}
		}
		return desiredElement;
	}

	/**
	 * Reinserting the queued instance rather than the caller's argument keeps the object already
	 * tracked, with its state, at the head.
	 */
	private void moveToHead(PeerPingInfo desiredElement) {
		synchronized(inProgress){
			if (inProgress.contains(desiredElement)) {

				desiredElement=findElement(desiredElement);		
				inProgress.remove(desiredElement);
			}

			inProgress.addFirst(desiredElement);
		}
	}

	/**
	 * Takes no lock; its only caller already holds preProcessBuffer.
	 */
	private void addIfNewElementToTail(PeerPingInfo desiredElement) {
		if (log.isDebugEnabled())
			log.debug("addIfNewElementToTail: "+desiredElement);
		if (!preProcessBuffer.contains(desiredElement)) {
			if (log.isDebugEnabled())
				log.debug("Added to Tail: "+desiredElement);
			preProcessBuffer.addLast(desiredElement);
		}
	}	

	/**
	 * Takes the peer out of inProgress so the current walk advances, then appends it once to the
	 * buffer so the next batch sees it again; the two locks are taken one after the other, not
	 * nested.
	 */
	private void forceElementToTail(PeerPingInfo desiredElement) {
		removeElement(desiredElement);
		synchronized(preProcessBuffer){
			log.isDebugEnabled();

			if (preProcessBuffer.contains(desiredElement)) {
				preProcessBuffer.remove(desiredElement);
				log.isDebugEnabled();
			}
			preProcessBuffer.addLast(desiredElement);
		}
	}	
	
	/**
	 * Refills only when inProgress is empty, so peers placed at the head by sendNow are finished
	 * before buffered ones join; the buffer moves over in its order.
	 */
	private void feedInProgressQueue() {
		synchronized(inProgress){
			if (inProgress.isEmpty()) {
				if (log.isDebugEnabled())
					log.debug("inProgress is Empty!");
				synchronized(preProcessBuffer){
					inProgress.addAll(preProcessBuffer);
					preProcessBuffer.clear();
				}
			} else {
				if (log.isDebugEnabled())
					log.debug("inProgress is NOT Empty!");
			}
		}
	}

	private void removeElement(PeerPingInfo desiredElement) {
		synchronized(inProgress){
			log.isDebugEnabled();

			if (inProgress.contains(desiredElement)) {
				log.isDebugEnabled();

				inProgress.remove(desiredElement);
			}
		}
	}

	private PeerPingInfo peekElement() {
		synchronized(inProgress){
			return inProgress.peek();
		}
	}

	

	private int getQueueSize(){
		synchronized(inProgress){
			return inProgress.size();
		}
	}

	/**
	 * Searches both lists and updates the first peer with this ID in each; the flag given to
	 * setState tells whether newStamp matches the latest report stamp.
	 */
	public void updatePeerState(String peerID, int state, final long newStamp) {
		if (log.isDebugEnabled()) log.debug("updatePeerState "+peerID+" to state "+state);
		
		if (peerID==null) return;

		boolean isFound = false;

		synchronized(inProgress){
			synchronized(preProcessBuffer){
				for (PeerPingInfo presenceInfo : inProgress) 
					if (peerID.equals(presenceInfo.peerID)) {
						presenceInfo.setState(state, localStatusReportTime == newStamp);
						isFound = true;
						if (log.isDebugEnabled())
							log.debug("Peer after update (inProgress): "+presenceInfo);
						break;
					}

				for (PeerPingInfo presenceInfo : preProcessBuffer) 
					if (peerID.equals(presenceInfo.peerID)) {
						presenceInfo.setState(state, localStatusReportTime == newStamp);
						isFound = true;
						if (log.isDebugEnabled())
							log.debug("Peer after update (preProcessBuffer): "+presenceInfo);
						break;
					}

			}
		}

		if (isFound == false) {
			if (log.isDebugEnabled())
				log.debug("Ignored! No such peer "+peerID+" in sending list!");
		}
	}


	/**
	 * Loops until it returns FALSE, either on an interrupted wait or on any Throwable, including
	 * an InterruptedException from the 200 ms pause after a send.
	 */
	public Object doAsynchron() {
		try {
		internalRunning = true;
		
		setRunning(true);
		while (true) {

			// Example: next_step_at 1500 at time 1000 gives 500 ms of waiting; the initial 0 or a
			// past time gives a non-positive value and no wait.
			long sleepTime = next_step_at - System.currentTimeMillis();
			if (log.isDebugEnabled()) log.debug("Cycle start. skipWaiting="+(sleepTime<=0L)+", sleepTime="+sleepTime+", wait_infinite="+(next_step_at==Long.MAX_VALUE));
			
			if (sleepTime > 0) {
				if (log.isDebugEnabled()) log.debug("Going to sleep in doAsynchron()");
				
				synchronized (this)
				{
				try {
					workerInActiveCycle = false;
					// With no stop requested and peers already in inProgress, such as one pushed
					// by sendNow, the wait is skipped so they are handled at once.
					if (STOP_VALUE_NEGATIVE!=stopAtOnce || getQueueSize()==0)
						wait(sleepTime);  

					if (log.isDebugEnabled()) log.debug("N O T I F I E D");
				} catch (InterruptedException e) {
					log.error("!!!Interrupted - PresensePingWorker is interrupted!");
					UIPresenceQueryManager.worker = null;
					log.error("!!!Interrupted - worker variable was reset!");
					return Boolean.FALSE;
				}
				}
			}

			
			// Resets the wake time to until-notified and turns an ORDINARY stop back into
			// NEGATIVE; with an EXCLUSIVE stop both stay unchanged and the walk below breaks at
			// its first peer.
			setNext_step_at(Long.MAX_VALUE, STOP_VALUE_NEGATIVE, false);

			feedInProgressQueue();
			workerInActiveCycle=true;

			// send ping to each queued peer
			if (log.isDebugEnabled())
				log.debug("Standing before synchronized (presenceService)");
				if (log.isDebugEnabled()) log.debug("Peers to send count = "+getQueueSize());

				PeerPingInfo presenceInfoPeer = null;

				while ((presenceInfoPeer = peekElement()) != null) {
					log.isDebugEnabled();

					// A stop request leaves the remaining peers in inProgress for a later cycle.
					if (STOP_VALUE_NEGATIVE!=stopAtOnce) {
						if (log.isDebugEnabled())
							log.debug("Somebody has requested stopping of current operation. Stopping current work");
						break;
					}
					
					if (presenceInfoPeer.getState()==PeerPingInfo.STATE_RECEIVED_ANSWER) {
						if (log.isDebugEnabled())
							log.debug("SKIPPING - ALREADY HAVE ANSWER "+presenceInfoPeer);
						removeElement(presenceInfoPeer);
						continue;											 
					}						

					// A peer not yet due lowers the wake time to its send_at and goes to the
					// buffer tail; STOP_VALUE_NULL leaves the flag alone.
					if (System.currentTimeMillis() < presenceInfoPeer.getSend_at()) {
						log.isDebugEnabled();

						if (presenceInfoPeer.getSend_at() < next_step_at) { 
							setNext_step_at(presenceInfoPeer.getSend_at(), STOP_VALUE_NULL, false);
						}



						forceElementToTail(presenceInfoPeer);
						continue;
					}

					// Holding the presenceService lock keeps other code that locks it from running
					// between makeQuery and sendQuery.
					if (presenceInfoPeer.leftRetries()) {

						if (log.isDebugEnabled())
							log.debug("Handle new Element: "+presenceInfoPeer);

						synchronized (presenceService){
							final long curLocalStatus=localStatus;
							presenceService.makeQuery(getMessage());
							// Every outcome, true, false or an exception, ends with
							// markSendingDone and the peer at the buffer tail.
							try {
								if(queryTimeout>=0){
									if (log.isDebugEnabled())
										log.debug("Sending status "+curLocalStatus+" with timeout "+queryTimeout);
									presenceInfoPeer.setState(PeerPingInfo.STATE_SENDING_IN_PROGRESS);
									if(presenceService.sendQuery(presenceInfoPeer.peerID, queryTimeout)){
										presenceInfoPeer.setState(PeerPingInfo.STATE_SENT);
										presenceInfoPeer.markSendingDone();
										if (log.isDebugEnabled())
											log.debug("Sent OK status "+curLocalStatus+" with timeout "+queryTimeout);
									}else{
										presenceInfoPeer.setState(PeerPingInfo.STATE_SENDING_ERR);
										presenceInfoPeer.markSendingDone();
										if (log.isDebugEnabled())
											log.debug("NOT Sent status "+curLocalStatus+" with timeout "+queryTimeout);
									}
								}else{
									if (log.isDebugEnabled())
										log.debug("Sending status "+curLocalStatus+" without timeout");
									presenceInfoPeer.setState(PeerPingInfo.STATE_SENDING_IN_PROGRESS);
									if(presenceService.sendQuery(presenceInfoPeer.peerID)){
										presenceInfoPeer.setState(PeerPingInfo.STATE_SENT);
										presenceInfoPeer.markSendingDone();
										if (log.isDebugEnabled())
											log.debug("Sent OK status "+curLocalStatus+" without timeout");
									}else{
										presenceInfoPeer.setState(PeerPingInfo.STATE_SENDING_ERR);
										presenceInfoPeer.markSendingDone();
										if (log.isDebugEnabled())
											log.debug("NOT Sent status "+curLocalStatus+" without timeout");
									}
								}
								if (log.isDebugEnabled())
									log.debug("Sent status "+curLocalStatus+" to "+presenceInfoPeer.peerID);
								forceElementToTail(presenceInfoPeer);
							} catch (Exception e) {
								presenceInfoPeer.setState(PeerPingInfo.STATE_SENDING_ERR);
								presenceInfoPeer.markSendingDone();
								log.error("Failed to sendQuery to "+presenceInfoPeer.peerID, e);
								forceElementToTail(presenceInfoPeer);
							} finally {
								// The pause runs while presenceService is still locked, so each
								// send costs at least 200 ms of the cycle.
								Thread.sleep(200);
							}
						}//synchronized (presenceService)

					} else {//leftRetries
						// Out of retries: notifyNotResp is called only while getIsNotified is
						// false, and the peer leaves inProgress without going back to the buffer.
						if (!presenceInfoPeer.getIsNotified()){

							if (log.isDebugEnabled())
								log.debug("SKIPPING&NOTIFY - NO RETRIES "+presenceInfoPeer);
							presenceInfoPeer.notifyNotResp();
						} else {
							if (log.isDebugEnabled())
								log.debug("NOTIFIED BUT NO RETRIES "+presenceInfoPeer);
						}

						removeElement(presenceInfoPeer);
						continue;
					}
				} 

			// The wake time is recalculated only after a walk that was not stopped; inProgress
			// ended empty, so only the buffer is scanned.
			if (STOP_VALUE_NEGATIVE==stopAtOnce)
			{
				if (log.isDebugEnabled()){	
					log.debug("Completed cycle OK, let us calculate sleep time");
				}
				long val=Long.MAX_VALUE;
				
				if (log.isDebugEnabled()) log.debug("-Begin cycle to select sleep interval");
				if (log.isDebugEnabled()) log.debug("-val="+val+", next_step_at="+next_step_at);


				synchronized(preProcessBuffer){

					for (PeerPingInfo presenceInfo : preProcessBuffer) {
						if (presenceInfo.getState()==PeerPingInfo.STATE_RECEIVED_ANSWER) {
							continue;											 
						}						
							
						// A peer out of retries still counts while leftRetries4SleepCalculation
						// holds and is then marked by setDenied4SleepCalculation; that wake lets a
						// later cycle reach it in the branch that notifies and drops it.
						if (!presenceInfo.leftRetries()) {
							if (!presenceInfo.leftRetries4SleepCalculation()){
								continue;
							}
							else{
								presenceInfo.setDenied4SleepCalculation();
							}
						}
							
							
						if (val>presenceInfo.getSend_at()) {
							val=presenceInfo.getSend_at();
						}
					}
				}
				if (log.isDebugEnabled()) log.debug("-End cycle to select sleep interval");
				if (log.isDebugEnabled()) log.debug("-Result:"
						+ "val="+val+", next_step_at="+next_step_at);


				// Example: at time 1000 with buffer peers due at 1500 and 3000 and next_step_at at
				// Long.MAX_VALUE, val is 1500 and the next cycle waits 500 ms; an empty buffer
				// leaves Long.MAX_VALUE and the worker waits for resumeOperating.
				if (next_step_at>val)
				{
					setNext_step_at(val, STOP_VALUE_NULL, false);
				}
				

				// val - самое маленькое время
				if (log.isDebugEnabled()) log.debug("-Result2:"
						+ "val="+val
						+", next_step_at="+next_step_at
						+", stopAtOnce="+stopAtOnce);

			} 
			else
			{
				if (log.isDebugEnabled()) log.debug("stopAtOnce is set, do not change values. Now next_step_at="+next_step_at+", wait_infinite="+(next_step_at==Long.MAX_VALUE));
			}
			if (log.isDebugEnabled())
				log.debug("Sending completed his work normally. Cycle completed.");
		}
	   }
	   catch (Throwable t)
	   {
		   log.error("doAsynchron general fault", t); 
		   return Boolean.FALSE;
	   }
	}


	@Override
	public void stop() {
		// Clearing internalRunning first means a later setRunning(false) finds no change and logs
		// no warning.
		internalRunning = false;
		internalInterrupted = true;
		log.error("Somebody called stop...");
		try {
			// The exception is thrown and caught only to put the caller's stack into the log.
			throw new Exception("Tracing exception");
		}
		catch (Exception e) {
			log.error("Somebody called an interruption for PresensePingWorker. It's allowded only on closing application", e);				
		}
		
		super.stop();
	}

	@Override
	protected void setRunning(boolean running) {
		// Logs a stack trace when running is switched off by any path other than stop(), which
		// clears internalRunning beforehand; switching on passes through without a log.
		if (internalRunning != running) {
			if (!running) {
				// Stopping is expected only through stop(); log a trace when someone else stops the worker
				internalInterrupted = true;
				try {
					throw new Exception("Tracing exception");
				}
				catch (Exception e) {
					log.error("Somebody NOT ME called setRunning(false) for PresensePingWorker. It may be beacuse of stopping in threadpool. This should not happen!", e);				
				}				
			}
			
			
		}
		super.setRunning(running);
	}


	/**
	 * Synchronized on this, the monitor doAsynchron waits on. EXCLUSIVE is accepted from ORDINARY
	 * or NEGATIVE, ORDINARY from EXCLUSIVE or NEGATIVE, NEGATIVE only from ORDINARY;
	 * STOP_VALUE_NULL or any other value leaves the flag unchanged. The wake time is written when
	 * mainStream is true or the flag ends up NEGATIVE.
	 */
	synchronized public void setNext_step_at(long next_step_at, int stopAtOnceNew, boolean mainStream) {
		// stopAtOnce
		if (log.isDebugEnabled()) log.debug("Entered setNext_step_at: stopAtOnce="+PresensePingWorker.stopAtOnce+" ,stopAtOnceNew="+stopAtOnceNew);
		if (log.isDebugEnabled() && (PresensePingWorker.stopAtOnce==stopAtOnceNew) ) {
			log.debug("Old and new stopAtOnce are the same, ignore changing...");
		}
			
		switch (stopAtOnceNew) {
		case STOP_VALUE_EXCLUSIVE:
			if (PresensePingWorker.stopAtOnce==STOP_VALUE_ORDINARY
					||
			    PresensePingWorker.stopAtOnce==STOP_VALUE_NEGATIVE) {
				if (log.isDebugEnabled()) log.debug("Accepted change stopAtOnce from "+PresensePingWorker.stopAtOnce+" to "+stopAtOnceNew);
				PresensePingWorker.stopAtOnce=stopAtOnceNew;
			}
			break;
		case STOP_VALUE_ORDINARY:
			if (PresensePingWorker.stopAtOnce==STOP_VALUE_EXCLUSIVE
					||
			    PresensePingWorker.stopAtOnce==STOP_VALUE_NEGATIVE) {
				if (log.isDebugEnabled()) log.debug("Accepted change stopAtOnce from "+PresensePingWorker.stopAtOnce+" to "+stopAtOnceNew);
				PresensePingWorker.stopAtOnce=stopAtOnceNew;
			}
			break;

		// Going from EXCLUSIVE back to NEGATIVE takes two calls, first ORDINARY and then NEGATIVE.
		case STOP_VALUE_NEGATIVE:
			if (PresensePingWorker.stopAtOnce==STOP_VALUE_ORDINARY) {
				if (log.isDebugEnabled()) log.debug("Accepted change stopAtOnce from "+PresensePingWorker.stopAtOnce+" to "+stopAtOnceNew);
				PresensePingWorker.stopAtOnce=stopAtOnceNew;
			}
			break;
		}
		
		if (log.isDebugEnabled() && (PresensePingWorker.stopAtOnce != stopAtOnceNew)) {
			log.debug("Rejected change stopAtOnce from "+PresensePingWorker.stopAtOnce+" to "+stopAtOnceNew);
		}
		
		// next_step_at
		if (mainStream
				||
			  STOP_VALUE_NEGATIVE==PresensePingWorker.stopAtOnce) {
			if (log.isDebugEnabled()) log.debug("Accepted changing next_step_at from "+this.next_step_at+" to "+next_step_at+" mainStream="+mainStream+" stopAtOnce="+PresensePingWorker.stopAtOnce);
			this.next_step_at = next_step_at;
		} else {
			if (log.isDebugEnabled()) log.debug("Rejected changing next_step_at from "+this.next_step_at+" to "+next_step_at+" mainStream="+mainStream+" stopAtOnce="+PresensePingWorker.stopAtOnce);
		}
	}
	
}
