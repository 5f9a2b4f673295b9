package com.belmemex.core.locking;

import com.belmemex.core.util.ClassProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.LRUMap;

/*
 *
 * internal object to lock a special key ( a string )
 * 
 */

public class LockObjectProvider {

	//  set the default size of the number of LRU (last recently used)
	private static int initialSize = 1024;
	/**
	 * LRU-bounded: once full, the least recently used key is evicted, and a later call for that
	 * key gets a new lock object. A key evicted between two calls therefore yields two different
	 * objects.
	 */
	private static Map entries = null;
    /**
     * Unbounded; an entry exists only while a single lock is held and is dropped by removeLock.
     */
    private static Map singleEntries = null;
    /**
     * Guards all access to entries; entries itself may be replaced by resize.
     */
    private static final Object entriesLock = new Object();

	static {
		// read the initial size from the class properties 'lock.provider.size.initial'
		initialSize = ClassProperties.getClassProperties(LockObjectProvider.class, "lock.provider", true).getInteger("size.initial", initialSize);
		entries = new LRUMap(initialSize);
        singleEntries = new HashMap();
	}

	private LockObjectProvider() {
		super();
	}
	
	


	public static Object getLockObject(String key) {
		// Null, empty and blank keys are rejected; keys are compared exactly, so leading or
		// trailing spaces make a different key.
		if (key == null || key.trim().length() == 0) {
			throw new IllegalArgumentException("given key is not valid" + key);
		}
		Object lockObject = null;
		// Lookup and insert happen under one monitor, so concurrent callers of one key get the
		// same object.
		synchronized (entriesLock) {
            lockObject = entries.get(key);
            if (lockObject == null) {
                lockObject = new Object();
                entries.put(key, lockObject);
            }
		}
        return lockObject;
	}


    public static boolean isSingleLocked(String key) {
        if (key == null || key.trim().length() == 0) {
            throw new IllegalArgumentException("given key is not valid" + key);
        }
        boolean single = false;
        synchronized (singleEntries) {
            single = singleEntries.containsKey(key);
        }
        return single;
    }
 

    /**
     * Fails at once instead of waiting: a second claim on a held key throws until removeLock runs
     * for that key.
     */
    protected static Object getSingelLockObject(String key) throws AllreadyInUseException {
        if (key == null || key.trim().length() == 0) {
            throw new IllegalArgumentException("given key is not valid");
        }
        Object lockObject = null;
        synchronized (singleEntries) {
             lockObject = singleEntries.get(key);
             if (lockObject != null) throw new AllreadyInUseException("Lock object for "+key+" allready in use");
             lockObject = new Object();
             singleEntries.put(key, lockObject);
        }
        return lockObject;
    }

    protected static void removeLock(String key)  {
        synchronized (singleEntries) {
            singleEntries.remove(key);
        }
    }
 
    
	/**
	 * retrieves the lock object size settings.
	 * @return string containing lock object size settings.
	 */
	public static String getState() {
		StringBuffer buffer = new StringBuffer(128);
		
		buffer.append("lock.provider.size.initial=").append(initialSize).append("\n");

		// The cast holds because entries is only ever assigned an LRUMap.
		LRUMap lrumap = (LRUMap) entries;
		buffer.append("lock.provider.size.max=").append(lrumap.getMaximumSize()).append("\n");
		buffer.append("lock.provider.size.current=").append(entries.size());
		return buffer.toString();
	}

	/**
	 * adjusts the size of the lru-cache to the given value if <code>size</code>
	 * is greater than the current cache size. content of the current cache will be
	 * preserved.
	 * @param size number of elements for the new lru-cache.
	 */
	static void resize(int size) {
        Map map;
		synchronized (entriesLock) {
			// Only grows. Example: with 10 entries, resize(8) does nothing and resize(2048) copies
			// all 10 into the new map.
			if(size > entries.size()) {
				map = new LRUMap(size);
				map.putAll(entries);
				entries.clear();
				entries = map;
			}
		}
		return;
	}

	/**
	 * retrieves a string of sorted lru-cache keys one each line.
	 * @return string of sorted lru cache keys one each line.
	 */
	static String getNames() {
		List keyList = new ArrayList();
		synchronized (entriesLock) {
			keyList.addAll( entries.keySet() );
		}
		// Keys are strings, so they sort in natural string order.
		Collections.sort(keyList);
		StringBuffer buffer = new StringBuffer(512);
		for (Iterator i = keyList.iterator(); i.hasNext();) {
			buffer.append( (String) i.next()).append('\n');
		}
		return buffer.toString();
	}

	public static String getStatus() {
		return getNames() ;
	}

	public static int getCurrentSize() {
		return entries.size();
	}

	public static int getMaxSize() {
		LRUMap lrumap = (LRUMap) entries;
		return lrumap.getMaximumSize();
	}


}
