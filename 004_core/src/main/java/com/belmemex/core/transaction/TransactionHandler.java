package com.belmemex.core.transaction;

import java.util.Map;

/**
 * <code>TransactionHandler</code> holds the logic executed inside a
 * transaction by a <code>TransactionService</code>.
 */
public interface TransactionHandler {

  /**
   * This methode must be implemented for the concrete business transactio logic.
   * 
   * @param aContext
   *          context attributes for the concrete transaction logic
   * @param aExecutor
   *          the provider specific executor for the concrete transaction logic
   * @return the result of the transaction logic
   * @throws Exception possible exception
   */
  public Object doTransaction(Map aContext, TransactionDbExecutor aExecutor) throws Exception;

}
