/*
 * Runs a background loop that, while updating is switched on, asks the manager to send a presence
 * query to all known peers and then waits up to sleepTime milliseconds or until woken. The manager
 * drives it through startUpdate/stopUpdate (toggle isRunning), refresh (early wake-up) and quit
 * (ends the loop). Each of these sets isNotified and calls notifyAll under this object's lock. The
 * loop clears isNotified at the top of every cycle, so a wake-up arriving during sendQueryToAll
 * skips the next wait.
 */
package com.belmemex.workplace.services.presence;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.util.ClassProperties;

/**
 * the background updater
 */
class AccountStatusUpdater extends BackgroundWorker {
	
	/** log */
	private static Log log = LogService.getLog(AccountStatusUpdater.class);
	private static final String PROPERTIES_PREFIX = "accountStatusUpdater";
	
	/** properties */
	
	private static final String PROPERTY_SLEEP_TIME = "sleepTime";
	private static final String PROPERTY_RESPONSE_TIMEOUT = "responseTimeout";
	private static ClassProperties properties= ClassProperties.getClassProperties(AccountStatusUpdater.class, PROPERTIES_PREFIX, true);

	private static final long DEFAULT_SLEEP_TIME = 30000;
	private static long sleepTime = DEFAULT_SLEEP_TIME;

	private static final int DEFAULT_RESPONSE_TIMEOUT = 30000;
	private static long responseTimeout = DEFAULT_RESPONSE_TIMEOUT;
	static{
		// Configured values override the 30000 ms defaults when present.
		sleepTime = properties.getLong(PROPERTY_SLEEP_TIME, DEFAULT_SLEEP_TIME);
		responseTimeout = properties.getLong(PROPERTY_RESPONSE_TIMEOUT,	DEFAULT_RESPONSE_TIMEOUT);
	}

	/**
	 * state of the updater
	 */
	private boolean isRunning;
	private boolean isKilled;
	private boolean isNotified;
	
	/**
	 * manager of account global statuses
	 */
	private AccountStatusManager manager;
	
	/**
	 * constuctor
	 * @param manager manager of account global statuses
	 */
	public AccountStatusUpdater(AccountStatusManager manager){
		this.manager = manager;
		isRunning = false;
		isKilled = false;
		isNotified = false;
		
		try 
		{
			// The constructor hands itself to the pool, so the loop starts at construction; a
			// failure here is only logged.
			ThreadPool.getInstance().performWork(this, BasicWorkerAdapter.class);
		} catch(Exception e) 
		{ 
			log.error("AccountStatusUpdater()", e); 
		}
	}
	
	/**
	 * routine
	 * @return result
	 */
	public Object doAsynchron(){
		while(!isKilled){
			try
			{
				synchronized(this){ isNotified = false; }
				if(isRunning){
					if(log.isDebugEnabled()){
						log.debug("new query cycle");
					}
					
					manager.sendQueryToAll();
				}
				// Skipping the wait here makes a start, stop or refresh received mid-cycle take
				// effect at once.
				if(!isNotified){
					if(log.isDebugEnabled()){
						log.debug("waiting next query cycle");
					}
					
					//wait for new cycle or updates
					synchronized(this){
						try{
							// Rechecking inside the lock keeps a notify that arrives between the
							// outer check and wait() from being lost.
							if(!isNotified) wait(sleepTime);
						}catch(InterruptedException ie){}
					}
					
					if(log.isDebugEnabled()){
						log.debug("finished waiting next query cycle");
					}	
				}
			}catch(Exception e){
				// The loop survives any exception, so one failed cycle does not stop later ones.
				log.error("AccountStatusUpdater.doAsynchron() failed: ", e);
			}
		}
		
		return null;
	}
	
	/**
	 * stops update proccess
	 */
	synchronized void stopUpdate(){
		if(log.isDebugEnabled()){
			log.debug("stop updating statuses");
		}
		isRunning = false;
		isNotified = true;
		
		notifyAll();
	}
	
	/**
	 * starts update proccess
	 */
	synchronized void startUpdate(){
		if(log.isDebugEnabled()){
			log.debug("start updating statuses");
		}
		isRunning = true;
		isNotified = true;
		
		notifyAll();
	}
	
	/**
	 * updates all statuses
	 */
	synchronized void refresh(){
		log.debug("refresh statuses");
		
		// When isRunning is false, the woken loop just cycles back to waiting without sending
		// queries.
		isNotified = true;
		
		notifyAll();
	}
	
	/**
	 * kills updater
	 */
	synchronized void quit(){
		if(log.isDebugEnabled()){
			log.debug("quit status updater thread");
		}
		// The loop exits only after it returns to the while check.
		isKilled = true;
		isNotified = true;
		
		notifyAll();
	}
	
	
}
