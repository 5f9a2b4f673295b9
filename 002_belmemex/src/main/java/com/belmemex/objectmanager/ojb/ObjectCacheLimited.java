package com.belmemex.objectmanager.ojb;

import java.util.Properties;

import org.apache.ojb.broker.Identity;
import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.cache.ObjectCacheUnlimitedImpl;

/**
 * implements limited in-memory object cache
 */
public class ObjectCacheLimited extends ObjectCacheUnlimitedImpl
{
    protected static final int MAX_CACHED_OBJECTS = 100;
    protected int mCachedObjects = 0;

    /**
     * Creates an instance of the ObjectCacheLimited
     *
     * @param broker     The current running broker of PB-API
     * @param properties A configuration object
     */
    public ObjectCacheLimited(PersistenceBroker broker, Properties properties)
    {
        super(broker, properties);
    }

    /**
     * @see ObjectCache#cache(Identity, Object)
     */
    public void cache(Identity oid, Object obj)
    {
        if (obj != null == true)
        {
            if (mCachedObjects == MAX_CACHED_OBJECTS)
            {
                clear();
                mCachedObjects = 0;
            }
            if (!objectTable.containsKey(oid))
                mCachedObjects ++;
            objectTable.put(oid, obj);
        }
    }
}
