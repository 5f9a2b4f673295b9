/*
 * Lifecycle TransactionServiceBelmemex drives: doOpen unless already open, doBegin, then doCommit
 * or doRollback, and doClose once no transaction is open.
 */
package com.belmemex.core.transaction;

import com.belmemex.core.util.PropertyCollection;

/**
 * standart method for a transaction manager
 * 
 */
public interface TransactionManager {

	public void doBegin() throws Exception;

	public void doCommit() throws Exception;

	public void doRollback() throws Exception;

	public void doOpen() throws Exception;

	public void doClose() throws Exception;

	public boolean isTransactionOpen();

	public TransactionDbExecutor getTransactionDbExecuter();

	public PropertyCollection getStatus(String aScope);

	/**
	 * TrxManagerHandle.close removes the manager by this name, so it must equal the provider key.
	 */
	public String getSourceName();

}
