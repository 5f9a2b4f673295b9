package com.belmemex.objectmanager.ojb;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.ojb.broker.Identity;
import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.cache.ObjectCache;

public class ObjectCacheUnlimitedWeak implements ObjectCache
{
    private static final ReferenceQueue queue = new ReferenceQueue();

    /**
    * Storage for the objects. The objects are hold using soft references.
    */
    protected static final Map objectTable = new Hashtable();

    public ObjectCacheUnlimitedWeak(PersistenceBroker broker, Properties configuration)
    {
    }

    /**
    * @see ObjectCache#cache(Identity, Object)
    */
    public void cache(Identity oid, Object obj)
    {
        if (obj != null)
        {
            synchronized (objectTable)
            {
                objectTable.put(oid, buildEntry(obj, oid));
            }
        }
    }

    public void clear()
    {
        objectTable.clear();
    }

    public Object lookup(Identity oid)
    {
        processQueue();
        Object result = null;
        CacheEntry entry = (CacheEntry)objectTable.get(oid);
        if (entry != null)
        {
            result = entry.get();
            if (result == null) remove(oid);
        }
        return result;
    }

    public void remove(Identity oid)
    {

        if (oid != null)
        {
            objectTable.remove(oid);
        }
    }

    private CacheEntry buildEntry(Object obj, Identity oid)
    {
        return new CacheEntrySoft(obj, oid, queue, -1);
    }

    private void processQueue()
    {
        CacheEntry entry;
        while ((entry = (CacheEntry)queue.poll()) != null)
        {
            objectTable.remove(entry.getOid());
        }
    }

    //********************
    // Inner Classes
    //********************

    /** Helper class to store objects in cache. */
    interface CacheEntry {
        /** Get the enclosed object */
        public Object get();

        /** Get the OID of the enclosed object */
        public Identity getOid();

        /** Get the time, when the object will be removed from cache */
        public long getLifetime();
    }

    /**
     * Helper class implementing the CacheEntry interface, using
     * a soft reference to hold the referenced object.
     */
    static final class CacheEntrySoft extends SoftReference implements CacheEntry
    {
        private final Identity oid;

        private final long lifetime;

        CacheEntrySoft(Object obj, Identity oid, ReferenceQueue queue, long lifetime)
        {
            super(obj, queue);
            this.oid      = oid;
            if (lifetime < 0)
            {
                lifetime = Long.MAX_VALUE;
            }
            else
            {
                lifetime += System.currentTimeMillis();
            }
            this.lifetime = lifetime;
        }

        public Identity getOid()
        {
            return oid;
        }

        public long getLifetime()
        {
            return lifetime;
        }
    }
}
