/*
 * Runs TransactionHandlers inside per-thread, per-provider transactions. A static synchronized map
 * binds each thread to a TrxManagerHandle, created by newTrxManagerHandle, which hands out a
 * TransactionManager per provider name. execute resolves the manager, begins (opening it first
 * when no transaction is open), runs the handler and commits, rolling back on any exception.
 * finishTransaction then releases the manager and drops the thread's entry once its handle reports
 * empty. A provider with an open transaction on one thread is refused to any other thread.
 */
package com.belmemex.core.locking;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.transaction.TransactionException;
import com.belmemex.core.transaction.TransactionHandler;
import com.belmemex.core.transaction.TransactionManager;
import com.belmemex.core.transaction.TransactionService;
import com.belmemex.core.transaction.TrxManagerHandle;
import com.belmemex.core.util.PropertyCollection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * transaction service using lock transactions (one for each named provider and thread)
 */
public class TransactionableLockService implements TransactionService {
	private static final Log log = LogService.getLog(TransactionableLockService.class);
	
	/**
	 * The key is the Thread and the value is its TrxManagerHandle; the map is static, so all
	 * service instances share it. Single calls on it are atomic, but iteration must hold the map's
	 * monitor, as the loops below do.
	 */
	protected static Map sReferringTrxManagerThreadList = null;
     
	static {
    	sReferringTrxManagerThreadList =  Collections.synchronizedMap(new HashMap());
    }
    
    /**
     * Factory hook that subclasses may override to return another handle type. A null result makes
     * getTransactionManager throw.
     */
    protected TrxManagerHandle newTrxManagerHandle() {
        return new TrxLockManagerHandle(this);
    }
    
    /**
     * executes a given TransactionHandler in a transaction (one for each named provider)
     * 
     * throws a TransactionException if the transaction could not be processed
     * 
     * @param pc  Map passed into the Transaction itself 
     * @param handler  TransactionHandler the implementation delegate the TransactionHandler will processed in the transaction
     * @param provider  String names the provider to be used, only the same named provider will used in the same thread a as singleton
     * @return Object the result of the processed TransactionHandler
     * @throws TransactionException
     */
	public Object execute(Map pc, TransactionHandler handler, String provider) throws TransactionException {
       
        // A null provider is treated as "default", matching LockTransaction's default source name.
        if (provider == null) provider = "default";

        if (handler == null) {
            throw new TransactionException("Argument 'handler' could not be null!");
        }
        TransactionManager trxManager = getTransactionManager(provider);
        if (log.isDebugEnabled()) log.debug("use > " + trxManager.toString());
        Object rtn = null;
        // This flag is true only after begin succeeded and until commit succeeded, so a failed
        // begin is not rolled back while a failing handler or commit is. Example: the handler
        // throws, the catch wraps the exception, and finally calls rollback, which lowers the
        // count again.
        boolean needRollback = false;
        try {
            //test if begin()-action is needed
            //throws TransactionException and others if start transaction has got an error
            begin(trxManager);
            if (log.isDebugEnabled()) log.debug("started > " + trxManager.toString());
            needRollback = true;
            // do the main task
            // throws Exception 
            rtn = handler.doTransaction(pc, trxManager.getTransactionDbExecuter());
            if (log.isDebugEnabled()) log.debug("commited > " + trxManager.toString());
            commit(trxManager);
            needRollback = false;
           
        } catch (Exception e) {
        	log.error("transaction for provider: "+provider+" aborted, " 
                    + (needRollback ? "rollbackTransaction() called, " : "") + e.getMessage(), e);
            throw new TransactionException("transaction aborted!", e);
        } finally {
            // Rollback errors are only logged, so they do not replace the exception or result
            // already in flight.
            try {
                if (needRollback) {
                    rollback(trxManager);
                    if (log.isDebugEnabled()) log.debug("rollbacked > " + trxManager.toString());
                    needRollback = false;
                }
            } catch (Exception e) {
                log.error("Transaction could not rollbacked!", e);
            } finally {
                // finishTransaction runs even when rollback failed, so the thread's entry can
                // still be released.
                try {
                    finishTransaction(trxManager);
                } catch (Exception e) {
                    log.error("Transaction could not rollbacked!", e);
                }
            }
        }
        return rtn;
    }
    
    /**
     * Works in two phases: first it rejects the provider if another thread holds it open, then it
     * gets or creates the current thread's handle.
     */
    protected TransactionManager getTransactionManager(String provider) throws TransactionException {
        if (provider == null) {
            provider = "default";
        }
        Thread thread = Thread.currentThread();
        // test providers are in use already
        synchronized (sReferringTrxManagerThreadList) {
            Thread providerThread;
            TrxManagerHandle trxm;
            Map.Entry entry;
            // Example: thread A is inside execute("default"), so thread B calling
            // execute("default") throws here. Thread A nesting another execute passes because the
            // threads match.
            for (Iterator iterator = sReferringTrxManagerThreadList.entrySet().iterator(); iterator.hasNext(); ) {
                entry = (Map.Entry) iterator.next();
                providerThread = (Thread) entry.getKey();
                trxm = (TrxManagerHandle) entry.getValue();
                if (trxm.getTransactionManager(provider).isTransactionOpen() && providerThread != thread) {
                    throw new TransactionException("Provider already used from another thread!");
                }
            }
        }
         
        // no provider is in use, just create a new one
        //call proper instantiated method to create TrxManagerHandle
        TrxManagerHandle trxm = null;

        // The get-then-put is guarded by the Thread object, the same monitor finishTransaction
        // holds when it removes this entry.
        synchronized (thread) {
           
            trxm = (TrxManagerHandle) sReferringTrxManagerThreadList.get(thread);
            if (trxm == null) {
                trxm = newTrxManagerHandle();
                if (trxm==null) {
                    throw new TransactionException("TrxManagerHandle could not created!");
                }
                sReferringTrxManagerThreadList.put(thread, trxm);
            }
        
        }
        // get corresponding TrxManager
        TransactionManager trxManager = trxm.getTransactionManager(provider);
        if (trxManager == null) {
            throw new TransactionException("could not created!");
        }
        return trxManager;
    }
    
 
    /**
     * open is called only when no transaction is open, so a nested execute on the same thread and
     * provider just raises the count. Any Throwable becomes a TransactionException that names the
     * manager.
     */
    protected void begin(TransactionManager trxManager) throws Exception {
        try {
            if (!trxManager.isTransactionOpen()) {
                trxManager.doOpen();
            }
            trxManager.doBegin();
        } catch (Throwable e) {
            throw new TransactionException("could not begin a transaction " + e.getMessage()+" trxManager"+trxManager);
        }
    }
    
    protected void commit(TransactionManager trxManager) throws Exception {
        try {
            trxManager.doCommit();
        } catch (Throwable e) {
            throw new TransactionException("could not commit a transaction " + e.getMessage()+" trxManager"+trxManager);
        }
    }
    
    /**
     * Acts only when the count is back to zero, so inner nested calls leave the outer transaction
     * alone. Example: outer begin gives 1, inner begin 2, inner commit 1 (skipped here), and outer
     * commit 0 closes the manager. If the handle is then empty, the thread's map entry is removed.
     */
    protected void finishTransaction(TransactionManager trxManager) throws Exception {
    	
    	if (!trxManager.isTransactionOpen()) {
    		if (log.isDebugEnabled()) log.debug("finished > " + trxManager.toString());
            
			
    		Thread thread = Thread.currentThread();
    		TrxManagerHandle trxm = (TrxManagerHandle) sReferringTrxManagerThreadList.get(thread);
    		if (trxm != null) {
    			trxm.close(trxManager);
    			if (trxm.isEmpty()) {
    				synchronized (thread) {
    					sReferringTrxManagerThreadList.remove(thread);
    				}
    			}
    		}
    	}
    
    }

    /**
     * As in commit, any Throwable is wrapped; execute only logs a rollback failure.
     */
    protected void rollback(TransactionManager trxManager) throws Exception {
        try {
            trxManager.doRollback();
        } catch (Throwable e) {
            throw new TransactionException("could not rollback a transaction " + e.getMessage()+" trxManager"+trxManager);
        }
    }
    

    /**
     * Builds the snapshot under the map lock. On an exception it logs and returns the entries
     * gathered so far.
     */
    public PropertyCollection getStatus() {
        PropertyCollection pc = new PropertyCollection();
        pc.add("TransactionServiceBelmemex", "current snapshot overall existing TransactionManager's");
        synchronized (sReferringTrxManagerThreadList) {
        try {
            Thread thread = null;
            TrxManagerHandle trxm = null;
            
            for (Iterator iterator = sReferringTrxManagerThreadList.keySet().iterator(); iterator.hasNext(); ) {
                
                thread = (Thread) iterator.next();        
                trxm = ((TrxManagerHandle) sReferringTrxManagerThreadList.get(thread));
                
                PropertyCollection trxManager = new PropertyCollection();
                trxManager.add("thread", thread.getName());
                trxManager.add("TrxManagerHandlers", trxm.getStatus());
                
                pc.add("TransactionManager", trxManager);
            }
        } catch (Exception ex) {
             log.error("getStatus()", ex);
        }
        }
        return pc;
    }
    
    
    /**
     * Sums each thread handle's manager count under the map lock. On an exception it logs and
     * returns the partial sum.
     */
    public int getTransactionManagerCount() {
        int count = 0;
        synchronized (sReferringTrxManagerThreadList) {
        try {
            Thread thread = null;
            TrxManagerHandle trxm = null;
            for (Iterator iterator = sReferringTrxManagerThreadList.keySet().iterator(); iterator.hasNext(); ) {
                thread = (Thread) iterator.next();        
                trxm = ((TrxManagerHandle) sReferringTrxManagerThreadList.get(thread));
                count = count + trxm.getTansactionManagerCount();
            }
        } catch (Exception ex) {
             log.error("getStatus()", ex);
        }
        }
        return count;
    }
    

    /**
     * Lists each registered thread with its handle; the result is empty when no thread is
     * registered.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        if (sReferringTrxManagerThreadList!=null) synchronized (sReferringTrxManagerThreadList) {
            Thread thread = null;
            TrxManagerHandle trxm = null;
            for (Iterator iterator = sReferringTrxManagerThreadList.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                thread = (Thread) entry.getKey();        
                buffer.append(" thread=" + thread.getName());
                trxm = ((TrxManagerHandle) entry.getValue());
                buffer.append(" trxHandle =" + trxm.toString());
            }
        
        }
        return buffer.toString();
    }

}
