/*
 * Binds TrxManagerHandle to LockTransaction: each provider name passed to createTransactionManager
 * gets a new LockTransaction, and a null name becomes "default".
 */
package com.belmemex.core.locking;

import com.belmemex.core.transaction.TransactionManager;
import com.belmemex.core.transaction.TransactionService;
import com.belmemex.core.transaction.TrxManagerHandle;

/**
 * 
 * creates a LockTransaction as transaction manager for each provider
 * 
 */
public class TrxLockManagerHandle extends TrxManagerHandle
 {

    public TrxLockManagerHandle(TransactionService service) {
        super(service);
     }

    protected  TransactionManager createTransactionManager(String provider) {
        
        return LockTransaction.getInstance(provider);
    }
 }
