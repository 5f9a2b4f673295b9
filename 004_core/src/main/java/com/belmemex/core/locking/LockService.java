package com.belmemex.core.locking;

import java.util.Map;

/**
 * executes a LockHandler while holding the single lock of a named key
 */
public interface LockService
{


	/**
	 * Throws AllreadyInUseException when lockName is already held, instead of waiting.
	 */
	Object execute(Map params, LockHandler handler, String lockName) throws Exception, AllreadyInUseException;


	/**
	 * will ask the intrnal object if this string is already in use
	 */

	boolean isLocked(String s);

	void remove(String lockName);

}
