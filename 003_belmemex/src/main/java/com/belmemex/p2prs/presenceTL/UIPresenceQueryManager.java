/*
 * Coordinates presence pings from the UI layer: one shared manager holds the send handler, the
 * ping timing settings and a list of no-response listeners. reportStatus wraps each target peer in
 * a PeerPingInfo that calls back into this manager, then hands the batch and payload to a single
 * PresensePingWorker running on the thread pool. Incoming responses reach the worker through
 * statusResponseReceived. No-response notices arrive through handleNoResponse, which forwards them
 * to every registered listener. setQueryResponseHandler must be called before the first
 * reportStatus, because the worker is built around the handler when it is created and the handler
 * cannot be replaced afterwards.
 */
package com.belmemex.p2prs.presenceTL;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.NoMoreWorkerThreadsException;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.p2ptl.query.QueryResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class UIPresenceQueryManager implements IPeerNotRespondingHandler {

	private static final Log log = LogService.getLog(UIPresenceQueryManager.class);

	public static final String UIPRESENCEQUERYMANAGER_PROPERTIES_PREFIX = "UIPresenceQueryManager";
	public static final String UIPRESENCEQUERYMANAGER_PROPERTY_RETRYCOUNT = UIPRESENCEQUERYMANAGER_PROPERTIES_PREFIX + ".retryCount";
	public static final String UIPRESENCEQUERYMANAGER_PROPERTY_FIRSTATTEMPTMAXRESPONCE = UIPRESENCEQUERYMANAGER_PROPERTIES_PREFIX + ".firstAttemptMaxResponse";
	public static final String UIPRESENCEQUERYMANAGER_PROPERTY_SLEEPTIMESTEP = UIPRESENCEQUERYMANAGER_PROPERTIES_PREFIX + ".sleepTimeStep";
	
	private int retryCount = 3; //defaults
	private long firstAttemptWait = 2000; //defaults
	private long stepWait = 200; //defaults
	/**
	 * Each lock is its own object: new String gives a distinct instance, so synchronizing on it
	 * cannot collide with the interned literal of the same text used elsewhere.
	 */
	private String listenersNoResp_synchro = new String("no_resp_synchro");
	private ArrayList<IPeerNotRespondingHandler> listenersNoResp = new ArrayList<IPeerNotRespondingHandler>();
	private Collection<PeerPingInfo> peers = new ArrayList<PeerPingInfo>(); 
	private String sender_synchro = new String("sender_synchro");
	private QueryResponse sender = null;

	/**
	 * Static and shared by every call: the first reportStatus creates it, later calls reuse it,
	 * and it is set back to null only when handing it to the thread pool fails.
	 */
	static PresensePingWorker worker = null;

	//MANAGER OBJECT CREATION!!!
	private static UIPresenceQueryManager manager;	

	/**
	 * Lazy singleton; synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized UIPresenceQueryManager getManager(){
		if(log.isDebugEnabled()) log.debug("Manager requested. " + (manager==null ? "The new one will be created." : "Using existing one")); 
		if(manager==null) manager = new UIPresenceQueryManager();
		return manager;
	}

	/**
	 * Each of the three settings is read from the class properties and overwrites the field
	 * default. A missing or non-numeric value makes Integer.valueOf or Long.valueOf throw
	 * NumberFormatException, so getManager fails instead of keeping the default.
	 */
	private UIPresenceQueryManager(){
		//READING PROPERTIES!!!
		Properties props = ClassProperties.getClassProperties(UIPresenceQueryManager.class, UIPRESENCEQUERYMANAGER_PROPERTIES_PREFIX, false);
		retryCount = Integer.valueOf(props.getProperty(UIPRESENCEQUERYMANAGER_PROPERTY_RETRYCOUNT)).intValue();
		firstAttemptWait = Long.valueOf(props.getProperty(UIPRESENCEQUERYMANAGER_PROPERTY_FIRSTATTEMPTMAXRESPONCE)).longValue();
		stepWait = Long.valueOf(props.getProperty(UIPRESENCEQUERYMANAGER_PROPERTY_SLEEPTIMESTEP)).longValue();
		if(log.isDebugEnabled()) log.debug("Manager was created. retryCount|firstAttemptWait|stepWait are " + retryCount + "|" + firstAttemptWait + "|" + stepWait);
	}

	public void setQueryResponseHandler(QueryResponse sender){
		if(log.isDebugEnabled()) log.debug("Attempting to set QueryResponseHandler, value is " + sender);
		if(sender==null) throw new NullPointerException("Handler cannot be null");
		// Checked before taking the lock: once a worker exists it was built with the earlier
		// handler, so a new one set here would never reach it.
		if(worker!=null) throw new IllegalStateException("Worker for sending has been created and initialized already! Cann't replace QueryResponse");
		synchronized(sender_synchro){
			this.sender = sender;
			this.sender.setForceOperateIfDomainOff(true);
		}
	}

	public void addPeerNotRespondingHandler(IPeerNotRespondingHandler handler){
		if(log.isDebugEnabled()) log.debug("Attempting to add new IPeerNotRespondingHandler " + handler);
		if(handler==null) throw new NullPointerException("Handler cannot be null");
		synchronized (listenersNoResp_synchro) {
			// Duplicates, judged by equals, are ignored, so a handler added twice is notified
			// once.
			if(!listenersNoResp.contains(handler)){
				listenersNoResp.add(handler);
				if(log.isDebugEnabled()) log.debug("IPeerNotRespondingHandler " + handler + " added");
			}
		}
	}

	public void removePeerNotRespondingHandler(IPeerNotRespondingHandler handler){
		if(log.isDebugEnabled()) log.debug("Attempting to remove new IPeerNotRespondingHandler " + handler);
		if(handler==null) throw new NullPointerException("Handler cannot be null");
		synchronized (listenersNoResp_synchro) {
			// Removing a handler that was never added does nothing.
			if(listenersNoResp.contains(handler)){
				listenersNoResp.remove(handler);
				if(log.isDebugEnabled()) log.debug("IPeerNotRespondingHandler " + handler + " removed");
			}
		}
	}

	/**
	 * reportStatus()
	 *  - create the worker
	 *  - place data to PeerPingInfo structure
	 *  - invoke sending operation
	 * Note: Now the PeerNotResponding handlers are attached by this
	 *  
	 * @throws NullPointerException
	 */
	public synchronized void reportStatus(byte[] serializedInfo, String[] remotePeers, boolean sign, boolean encrypt, int compressionFormat, long ackTimeOut)
																															throws NoMoreWorkerThreadsException, InstantiationException {
		// These three checks all throw IllegalStateException, even for null arguments, before the
		// worker or peers is touched.
		if(sender==null) throw new IllegalStateException("QueryResponse is not set! Cannot perfom a sending operation!");
		if(serializedInfo == null || serializedInfo.length == 0) throw new IllegalStateException("Nothing to send. Data array is empty or null");
		if(remotePeers == null || remotePeers.length == 0) throw new IllegalStateException("Sending to nobody. PeerId collection array is empty or null");
		
		try {
			boolean createdNow = false;
			if(worker==null) {
				if(log.isDebugEnabled()) log.debug("Creating new worker");
				worker = new PresensePingWorker(sender);
				createdNow = true;
			} else if(!worker.isRunning()) {
				throw new IllegalStateException("Worker cannot be stoppped!"); 
			}

			if(log.isDebugEnabled()) log.debug("Calling interrupt");
			// Order matters: the worker is interrupted on its current batch before peers is
			// cleared and rebuilt, and it is resumed only after the new data is loaded.
			worker.interruptCurrentOperation();
			peers.clear();
			for(int i=0; i<remotePeers.length; i++){
				// Each peer gets its own retry count and wait times from the properties, with this
				// manager as its no-response callback. For example, three peer IDs give three
				// independent PeerPingInfo entries.
				peers.add(new PeerPingInfo(remotePeers[i], retryCount, firstAttemptWait, stepWait, this));
			}
			if(log.isDebugEnabled()) log.debug("Calling data renew");
			// The worker receives an array copied from peers, and the payload is sent from offset
			// 0.
			worker.renewSendData(peers.toArray(new PeerPingInfo[peers.size()]), serializedInfo, 0, sign, encrypt, compressionFormat, ackTimeOut);
			if(log.isDebugEnabled()) log.debug("==========================WORKING WITH NEW DATA FROM NOW==========================");
			if(log.isDebugEnabled()) log.debug("Resuming operating of worker");
			worker.resumeOperating();

			// Only a worker created by this call is submitted; later calls reuse the worker
			// already in the pool.
			if(createdNow) {
				try {
					if(log.isDebugEnabled()) log.debug("Passing worker to threadpool");
					ThreadPool.getInstance().performWork(worker, BasicWorkerAdapter.class);
				} catch (NoMoreWorkerThreadsException e) {
					log.error("!!!RESETING WORKER!!! - NoMoreWorkerThreadsException", e);
					// Clearing worker lets the next reportStatus build and submit a new one
					// instead of failing the running check.
					worker = null;
					throw e;
				} catch (InstantiationException e) {
					log.error("!!!RESETING WORKER!!! - InstantiationException", e);
					worker = null;
					throw e;
				}
			}
		} catch(NullPointerException ne) {
			if(worker!=null) throw ne;
			log.debug("Catching nullpointer exception. It can be if worker was interrupted, and resets itself to initial state. This method should called once more! If not the worker was null, IT IS ERROR");
			reportStatus(serializedInfo, remotePeers, sign, encrypt, compressionFormat, ackTimeOut);
		}
	}

	/**
	 * The main entry point:
	 *  - when status response for some user was received into UI layer, this method should be invoked externally!
	 *  - update PeerNotResponding information that was received
	 *  
	 * @throws NullPointerException
	 */
	public void statusResponseReceived(String remotePeerID, long timeDelta){
		if(remotePeerID==null) throw new NullPointerException("PeerID cannot be null");
		// Not synchronized with reportStatus: while no worker exists yet, the response is dropped
		// without notice.
		if(log.isDebugEnabled()) log.debug("Received response from " + remotePeerID);

		// 40 marks the peer state as "response received"
		if(worker!=null) worker.updatePeerState(remotePeerID, 40, timeDelta);

	}

	/**
	 * handleNoResponse() - is the callback method that does the following:
	 *  - when some user is not responding on some requests, this method is called
	 *  - the notification is passed to every registered IPeerNotRespondingHandler
	 *  
	 * @throws NullPointerException
	 */
	public void handleNoResponse(String remotePeerID){
		if(remotePeerID==null) throw new NullPointerException("PeerID cannot be null");
		if(log.isDebugEnabled()) log.debug("Received noresponse notification. Sending it to " + listenersNoResp.size() + " listeners.");
		// Listeners run while this lock is held, so add and remove calls from other threads wait
		// until every listener returns. An exception from one listener stops delivery to the
		// listeners after it.
		synchronized (listenersNoResp_synchro) {
			for(int i=0; i<listenersNoResp.size(); i++){
				if(log.isDebugEnabled()) log.debug("Received noresponse notification. Sending it to listener #" + i + " - " + listenersNoResp.get(i) + ".");
				listenersNoResp.get(i).handleNoResponse(remotePeerID);
			}
		}
		if(log.isDebugEnabled()) log.debug("Received noresponse notification. Completed sending it to " + listenersNoResp.size() + " listeners.");
	}
}
