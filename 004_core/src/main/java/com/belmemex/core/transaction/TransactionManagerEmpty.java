/*
 * No-op TransactionManager: each lifecycle call only logs its own name at info level. It reports
 * no open transaction, no executor and no status.
 */
package com.belmemex.core.transaction;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.PropertyCollection;

/**
 * dummy transaction manager implementation
 * 
 */
public class TransactionManagerEmpty implements TransactionManager {

	static private final Log log = LogService
			.getLog(TransactionManagerEmpty.class);

	public void doBegin() throws Exception {
		log.info("doBegin()");
	}

	public void doClose() throws Exception {
		log.info("doClose()");
	}

	public void doCommit() throws Exception {
		log.info("doCommit()");
	}

	public void doOpen() throws Exception {
		log.info("doOpen()");
	}

	public void doRollback() throws Exception {
		log.info("doRollback()");
	}

	/**
	 * Because this is always false, the service calls doOpen before every doBegin and afterwards
	 * closes and unregisters this manager.
	 */
	public boolean isTransactionOpen() {
		return false;
	}

	/**
	 * A handler run with this manager receives a null executor.
	 */
	public TransactionDbExecutor getTransactionDbExecuter() {
		return null;
	}

	/**
	 * TrxManagerHandle.close removes by this name, so the manager leaves the handle only if it was
	 * registered under "dummy".
	 */
	public String getSourceName() {
		return "dummy";
	}

	public PropertyCollection getStatus(String aScope) {
		return null;
	}

}
