package com.belmemex.core.locking;

/**
 * implement this interface to support transactional access
 */
public interface Lockable {

    /**
     * return unique key for a locking object to call the LockService->execute( call-Context( keyLockObject )...
     *
     * @return Id of Lockobject, to be locked by a singleton thread 
     */
    
	public String getLockObjectKey();

}
