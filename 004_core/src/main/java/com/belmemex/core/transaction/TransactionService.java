package com.belmemex.core.transaction;

import com.belmemex.core.util.PropertyCollection;

import java.util.Map;

/**
 * every transaction execute service must implement this interface
 * 
 */
public interface TransactionService {

	/**
	 * A null provider name is treated as "default". Any failure comes back as
	 * TransactionException.
	 */
	public Object execute(Map aContext, TransactionHandler aHandler,
			String aDbProvider) throws TransactionException;

	public int getTransactionManagerCount();

	public PropertyCollection getStatus();

}
