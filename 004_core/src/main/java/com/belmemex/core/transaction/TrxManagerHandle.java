/*
 * Holds one thread's TransactionManagers keyed by provider name. Each manager is created through
 * DbTransaction.getInstance on first request and dropped in close. TransactionServiceBelmemex
 * keeps one handle per thread and discards it once isEmpty reports no managers left.
 */
package com.belmemex.core.transaction;

import com.belmemex.core.db.DbTransaction;
import com.belmemex.core.util.PropertyCollection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * a per-thread transaction handle holding one TransactionManager per provider
 * 
 * @see TransactionManager
 */
public class TrxManagerHandle {

	/**
	 * Provider name to TransactionManager; the synchronized wrapper lets size() in isEmpty and
	 * getTansactionManagerCount run without an explicit lock.
	 */
	private Map sReferringDbTransactionist = null;

	private final TransactionService transactionService;

	public TrxManagerHandle(TransactionService aTransactionService) {
		transactionService = aTransactionService;
		sReferringDbTransactionist = Collections
				.synchronizedMap(new HashMap());
	}

	/**
	 * Lookup and creation run under the handle's lock, so repeated calls for one provider get the
	 * same manager. A null from createTransactionManager throws, and nothing is stored.
	 */
	public TransactionManager getTransactionManager(String aProviderName)
			throws TransactionException {
		TransactionManager lTransactionManager = null;
		synchronized (this) {
			lTransactionManager = (TransactionManager) sReferringDbTransactionist
					.get(aProviderName);
			if (lTransactionManager == null) {
				lTransactionManager = createTransactionManager(aProviderName);
				if (lTransactionManager == null) {
					throw new TransactionException(
							"TransactionManager could not created!");
				}
				sReferringDbTransactionist.put(aProviderName,
						lTransactionManager);
			}
		}
		return lTransactionManager;
	}

	/**
	 * Protected factory; the default delegates to DbTransaction.getInstance with the provider
	 * name.
	 */
	protected TransactionManager createTransactionManager(String aProviderName) {
		return DbTransaction.getInstance(aProviderName);
	}

	/**
	 * Copies the map under its lock, then queries each manager's status on the copy, so those
	 * calls do not hold the map's lock.
	 */
	public PropertyCollection getStatus() {
		PropertyCollection lPropertyCollection = new PropertyCollection();
		lPropertyCollection.add("TransactionServiceJnet",
				"current snapshot overall existing TransactionManager's");
		try {
			Map lSnapshot;
			synchronized (sReferringDbTransactionist) {
				lSnapshot = new HashMap(sReferringDbTransactionist);
			}
			Set lProviderList = lSnapshot.keySet();
			for (Iterator lIterator = lProviderList.iterator(); lIterator
					.hasNext();) {
				String lProvider = (String) lIterator.next();
				TransactionManager lTrxManager = (TransactionManager) lSnapshot
						.get(lProvider);
				PropertyCollection lTrxPropertyCollection = new PropertyCollection();
				lTrxPropertyCollection.add("provider", lProvider);
				lTrxPropertyCollection.add("details", lTrxManager
						.getStatus("dbtransactionson"));
				lPropertyCollection.add("trxManagerHandle",
						lTrxPropertyCollection);
			}
		} catch (Exception exc) {
			TransactionServiceBelmemex.log.error("getStatus()", exc);
		}
		return lPropertyCollection;
	}

	/**
	 * Closes before removing, so a throwing doClose leaves the manager registered. Removal keys on
	 * getSourceName and finds the entry only if that equals the provider name it was stored under.
	 */
	public void close(TransactionManager aTrxManager) throws Exception {
		aTrxManager.doClose();
		synchronized (this) {
			sReferringDbTransactionist.remove(aTrxManager.getSourceName());
		}
	}

	public boolean isEmpty() {
		if (sReferringDbTransactionist.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads each manager's open state while holding the map's lock.
	 */
	public String toString() {
		StringBuffer lStringBuffer = new StringBuffer();
		if (sReferringDbTransactionist != null) synchronized (sReferringDbTransactionist) {
			Set lProviderList = sReferringDbTransactionist.entrySet();
			for (Iterator lIterator = lProviderList.iterator(); lIterator
					.hasNext();) {
				Map.Entry entry = (Map.Entry) lIterator.next();
				lStringBuffer.append(" provider=" + entry.getKey());
				TransactionManager lTrxManager = (TransactionManager) entry
						.getValue();
				lStringBuffer.append(" isTrxOpen="
						+ lTrxManager.isTransactionOpen());
			}
		}
		return lStringBuffer.toString();
	}

	/**
	 * Number of providers with a registered manager in this handle.
	 */
	public int getTansactionManagerCount() {
		return sReferringDbTransactionist.size();
	}

}
