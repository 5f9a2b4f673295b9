/*
 * Runs a TransactionHandler inside a provider's transaction. execute finds the calling thread's
 * TransactionManager for the provider, begins, passes the manager's executor to the handler and
 * commits; in the finally block it rolls back anything not committed. All state sits in one static
 * map from Thread to TrxManagerHandle, shared by every instance. getTransactionManager fills that
 * map, and finishTransaction empties it once a manager has no open transaction. Failures from
 * begin, the handler or commit reach the caller as TransactionException, while rollback and finish
 * failures are only logged.
 */
package com.belmemex.core.transaction;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.PropertyCollection;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * an implementation of a TransactionService. It keeps one TrxManagerHandle per
 * thread, and each handle keeps one TransactionManager per provider, so calls
 * of the same thread for the same provider share a TransactionManager.
 */
public class TransactionServiceBelmemex implements TransactionService {

	/**
	 * Thread to TrxManagerHandle, static so all service instances share it. The synchronized
	 * wrapper makes single get, put and remove calls atomic, but walking its views needs an
	 * explicit lock on the map.
	 */
	static protected Map sReferringTrxManagerThreadList = null;

	static final Log log = LogService.getLog(TransactionServiceBelmemex.class);

	static {
		sReferringTrxManagerThreadList = Collections
				.synchronizedMap(new HashMap());
	}

	public Object execute(Map aContext, TransactionHandler aHandler,
			String aDbProviderName) throws TransactionException {
		Object lReturn = null;
		long lTimeStopTransact = 0;
		long lTimeStartTransact = 0;

		// A null provider name becomes "default", the same key getTransactionManager would use.
		if (aDbProviderName == null) {
			aDbProviderName = "default";
		}

		// This check comes before any manager lookup, so a null handler leaves the shared map
		// untouched.
		if (aHandler == null) {
			throw new TransactionException(
					"Argument 'handler' could not be null!");
		}

		TransactionManager lTrxManager = getTransactionManager(aDbProviderName);
		if (log.isDebugEnabled()) {
			log.debug("use > " + lTrxManager.toString());
		}
		// Stays true from a successful begin until commit returns. If the handler or commit
		// throws, it remains true and the finally block calls doRollback.
		boolean lTrxIsActive = false;
		try {
			begin(lTrxManager);
			if (log.isDebugEnabled()) {
				log.debug("started > " + lTrxManager.toString());
			}
			lTrxIsActive = true;
			lTimeStartTransact = System.currentTimeMillis();
			lReturn = aHandler.doTransaction(aContext,
					lTrxManager.getTransactionDbExecuter());
			lTimeStopTransact = System.currentTimeMillis();
			if (log.isDebugEnabled()) {
				log.debug("commited > " + lTrxManager.toString());
			}
			commit(lTrxManager);
			lTrxIsActive = false;
		} catch (Exception exc) {
			// Unique and integrity violations, recognised by vendor code through
			// TransactionDbCodes, are logged as warnings without a stack trace. Every other
			// exception is logged as an error with its stack trace.
			boolean lWriteErrorLog = true;
			if (exc instanceof SQLException) {
				SQLException sqlException = (SQLException) exc;
				if (TransactionDbCodes
						.isUniqueConstrainedValidation(sqlException
								.getErrorCode())) {
					log
							.warn("transaction for provider: "
									+ aDbProviderName
									+ " aborted! Unique constraint violated of object! ");
					lWriteErrorLog = false;
				} else if (TransactionDbCodes
						.isIntegryConstrainedValidation(sqlException
								.getErrorCode())) {
					log
							.warn("transaction for provider: "
									+ aDbProviderName
									+ " aborted! Other relations violated of object");
					lWriteErrorLog = false;
				}
			}
			if (lWriteErrorLog) {
				log
						.error("transaction for provider: "
								+ aDbProviderName
								+ " aborted, "
								+ (lTrxIsActive ? "rollbackTransaction() called, "
										: "") + exc.getMessage(), exc);
			}
			// The original exception is kept as the cause, and rollback and finish still run in
			// the finally block before this propagates.
			throw new TransactionException("transaction aborted!", exc);
		} finally {
			// Example: start=1000 and the handler throws, so stop is still 0 and is taken now, say
			// 1250, and 250 ms is logged. If begin failed, both are 0 and 0 ms is logged.
			if (lTimeStopTransact == 0 && lTimeStartTransact != 0) {
				lTimeStopTransact = System.currentTimeMillis();
			}
			// Logged at warn level on every call, success or failure; aHandler is non-null here
			// because the null case threw before the try.
			log.warn("Transaction executed in, ms: "
					+ "" + (lTimeStopTransact - lTimeStartTransact)
					+ " for handler: " + aHandler.toString());
			try {
				if (lTrxIsActive) {
					rollback(lTrxManager);
					if (log.isDebugEnabled()) {
						log.debug("rollbacked > " + lTrxManager.toString());
					}
					lTrxIsActive = false;
				}
			} catch (Exception exc) {
				log.error("Transaction could not rollbacked!", exc);
			} finally {
				try {
					// Runs even when rollback throws, so the manager can still be closed and
					// unregistered.
					finishTransaction(lTrxManager);
				} catch (Exception exc) {
					log.error("Transaction could not rollbacked!", exc);
				}
			}
		}
		return lReturn;
	}

	/**
	 * Opens only when the manager reports no open transaction, then begins. Any Throwable becomes
	 * a TransactionException carrying only the message text, not the cause.
	 */
	protected void begin(TransactionManager aTrxManager) throws Exception {
		try {
			if (!aTrxManager.isTransactionOpen()) {
				aTrxManager.doOpen();
			}
			aTrxManager.doBegin();
		} catch (Throwable exc) {
			throw new TransactionException("could not begin a transaction "
					+ exc.getMessage() + " trxManager" + aTrxManager);
		}
	}

	/**
	 * Wraps any Throwable from doCommit the same way begin does.
	 */
	protected void commit(TransactionManager aTrxManager) throws Exception {
		try {
			aTrxManager.doCommit();
		} catch (Throwable exc) {
			throw new TransactionException("could not commit a transaction "
					+ exc.getMessage() + " trxManager" + aTrxManager);
		}
	}

	/**
	 * Does nothing while the manager still reports an open transaction. Otherwise it closes the
	 * manager through the thread's handle, which also drops it there. When the handle is then
	 * empty, the thread's entry is removed, so the thread's next call builds a fresh handle.
	 */
	protected void finishTransaction(TransactionManager aTrxManager)
			throws Exception {
		if (!aTrxManager.isTransactionOpen()) {
			if (log.isDebugEnabled()) {
				log.debug("finished > " + aTrxManager.toString());
			}
			Thread lCurrentThread = Thread.currentThread();
			TrxManagerHandle lDbTransactionHandle = (TrxManagerHandle) sReferringTrxManagerThreadList
					.get(lCurrentThread);
			if (lDbTransactionHandle != null) {
				lDbTransactionHandle.close(aTrxManager);
				if (lDbTransactionHandle.isEmpty()) {
					// Uses the same monitor getTransactionManager holds for this thread's entry.
					synchronized (lCurrentThread) {
						sReferringTrxManagerThreadList.remove(lCurrentThread);
					}
				}
			}
		}
	}

	/**
	 * Wraps any Throwable from doRollback the same way begin does.
	 */
	protected void rollback(TransactionManager aTrxManager) throws Exception {
		try {
			aTrxManager.doRollback();
		} catch (Throwable exc) {
			throw new TransactionException("could not rollback a transaction "
					+ exc.getMessage() + " trxManager" + aTrxManager);
		}
	}

	/**
	 * Adds one nested entry per thread, holding the thread name and its handle's per-provider
	 * status.
	 */
	public PropertyCollection getStatus() {
		PropertyCollection lPropertyCollection = new PropertyCollection();
		lPropertyCollection.add("TransactionServiceBelmemex",
				"current snapshot overall existing TransactionManager's");

		// The map's own lock is required while walking its key set. An exception during the walk
		// is logged and the partial collection is returned.
		synchronized (sReferringTrxManagerThreadList) {
		try {
			Set lThreadList = sReferringTrxManagerThreadList.keySet();
			for (Iterator lIterator = lThreadList.iterator(); lIterator
					.hasNext();) {
				Thread lThread = (Thread) lIterator.next();
				TrxManagerHandle lTrxHandle = (TrxManagerHandle) sReferringTrxManagerThreadList
						.get(lThread);
				PropertyCollection lTrxPropertyCollection = new PropertyCollection();
				lTrxPropertyCollection.add("thread", lThread.getName());
				lTrxPropertyCollection.add("TrxManagerHandlers", lTrxHandle
						.getStatus());
				lPropertyCollection.add("TransactionManager",
						lTrxPropertyCollection);
			}
		} catch (Exception exc) {
			log.error("getStatus()", exc);
		}
		}
		return lPropertyCollection;
	}

	/**
	 * Sums managers over all thread handles; two threads holding 1 and 2 providers give 3.
	 */
	public int getTransactionManagerCount() {
		int lTrxManagerCount = 0;
		synchronized (sReferringTrxManagerThreadList) {
		try {
			Set lThreadList = sReferringTrxManagerThreadList.keySet();
			for (Iterator lIterator = lThreadList.iterator(); lIterator
					.hasNext();) {
				Thread lThread = (Thread) lIterator.next();
				TrxManagerHandle lTrxHandle = (TrxManagerHandle) sReferringTrxManagerThreadList
						.get(lThread);
				lTrxManagerCount += lTrxHandle.getTansactionManagerCount();
			}
		} catch (Exception exc) {
			log.error("getStatus()", exc);
		}
		}
		return lTrxManagerCount;
	}

	/**
	 * Finds or creates this thread's handle, then asks it for the provider's manager, which the
	 * handle creates on first use. A null handle or a null manager becomes a TransactionException.
	 */
	protected TransactionManager getTransactionManager(String aContextName)
			throws TransactionException {
		if (aContextName == null) {
			aContextName = "default";
		}
		Thread lCurrentThread = Thread.currentThread();
		TrxManagerHandle lTrxManagerHandle;
		// Locking on the thread object makes the check-then-put for this thread's entry atomic
		// against finishTransaction's removal of it.
		synchronized (lCurrentThread) {
			lTrxManagerHandle = (TrxManagerHandle) sReferringTrxManagerThreadList
					.get(lCurrentThread);
			if (lTrxManagerHandle == null) {
				lTrxManagerHandle = newTrxManagerHandle();
				if (lTrxManagerHandle == null) {
					throw new TransactionException(
							"TrxManagerHandle could not created!");
				}
				sReferringTrxManagerThreadList.put(lCurrentThread,
						lTrxManagerHandle);
			}
		}

		TransactionManager lTrxManager = lTrxManagerHandle
				.getTransactionManager(aContextName);
		if (lTrxManager == null) {
			throw new TransactionException("could not created!");

		}
		return lTrxManager;
	}

	/**
	 * Protected factory, so a subclass can supply its own TrxManagerHandle.
	 */
	protected TrxManagerHandle newTrxManagerHandle() {
		return new TrxManagerHandle(this);
	}

	/**
	 * Lists each thread name followed by its handle's provider and open-state text; the result is
	 * empty when no thread holds a handle.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		if (sReferringTrxManagerThreadList != null) {
			synchronized (sReferringTrxManagerThreadList) {
				Set lThreadList = sReferringTrxManagerThreadList.entrySet();
				for (Iterator lIterator = lThreadList.iterator(); lIterator
						.hasNext();) {
					Map.Entry entry = (Map.Entry) lIterator.next();
					buffer.append(" thread=" + ((Thread) entry.getKey()).getName());
					TrxManagerHandle lTrxHandle = (TrxManagerHandle) entry
							.getValue();
					buffer.append(" trxHandle =" + lTrxHandle.toString());
				}
			}
		}
		return buffer.toString();
	}

}
