/*
 * Work that TransactionManager.makeTransaction runs, then commits or rolls back.
 */
package com.belmemex.database;

public interface ITransaction {
	Object doTransaction() throws Exception;


}
