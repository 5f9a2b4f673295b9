package com.belmemex.core.locking;

import java.util.Map;

/**
 *  Work executed by a <code>LockService</code> while holding the single lock of a given key string.
 *  A key already in use is rejected by the lock service with an <code>AllreadyInUseException</code>.
 */
public interface LockHandler {
	
    /**
     * Runs while the key is held; its result is returned unchanged by execute.
     */
    Object doSingleSynch(Map params) throws Exception;

}
