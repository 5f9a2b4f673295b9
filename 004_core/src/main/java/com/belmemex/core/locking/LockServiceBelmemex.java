/*
 * Runs a LockHandler under an exclusive per-name lock. execute registers the name with
 * LockObjectProvider, calls the handler synchronized on the returned object, and unregisters the
 * name afterwards. A second execute for a name that is still registered fails at once with
 * AllreadyInUseException instead of waiting.
 */
package com.belmemex.core.locking;

import java.util.Map;

public class LockServiceBelmemex implements LockService{
	
	public LockServiceBelmemex() {
		super();
	}

	
	public Object execute(Map params, LockHandler handler, String lockName) throws Exception, AllreadyInUseException {
		if (lockName == null) {
            throw new IllegalArgumentException("Argument 'lockName' could not be null!");
        }

        if (handler == null) {
            throw new IllegalArgumentException("Argument 'handler' could not be null!");
        }
         

        Object rsp = null;
         
        //getting the lock object
        Object singleSynchObject = LockObjectProvider.getSingelLockObject(lockName);
        try {
            synchronized (singleSynchObject) {
                rsp = handler.doSingleSynch(params);
            }
        } finally {
            // Removing the name in finally keeps a failing handler from leaving it registered,
            // which would make every later call for that name throw.
            LockObjectProvider.removeLock(lockName);
        }
        return rsp;
    }

    public boolean isLocked(String s) {
        return LockObjectProvider.isSingleLocked(s);
    }

    public void remove(String lockName) {
       LockObjectProvider.removeLock(lockName);
    }

}
