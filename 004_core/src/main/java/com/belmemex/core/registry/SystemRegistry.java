/*
 * Builds one shared table of service objects when the class loads, from properties that map keys
 * to class names. Each getter then looks up its fixed key and returns a new object of the
 * registered object's class, so callers never share the registered instance.
 */
package com.belmemex.core.registry;

import com.belmemex.core.locking.LockService;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.transaction.TransactionService;
import com.belmemex.core.util.ClassProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SystemRegistry {

    private static final String LOCK_SERVICE_KEY = "factory.lockservice";
    private static final String TRANSACTION_SERVICE_KEY = "factory.transactionservice";

    private static final Log log = LogService.getLog(SystemRegistry.class);
    /**
     * Must stay above the static block: static initializers run in textual order, so the block
     * would otherwise see a null registry.
     */
    private static final SystemRegistry registry = new SystemRegistry();

    private Map registeredObjects = new HashMap();

    static {
        ClassProperties props = ClassProperties.getClassProperties(SystemRegistry.class, "register", true);
        Iterator keys = props.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = props.getProperty(key);
            Object service = null;
            try {
                // Needs a public no-argument constructor. A failure is only logged and that key is
                // left out, so the class still loads.
                service = Class.forName(value).newInstance();
                registry.registeredObjects.put(key, service);
            }
            catch (Exception e) {
                log.error("can't instantiate an object for class '" + value + "'", e);
            }
        }
    }

    private SystemRegistry() {
    }

    public static synchronized LockService getLockService() {
        LockService lockService = (LockService) registry.registeredObjects.get(LOCK_SERVICE_KEY);
        try {
            // A missing key leaves lockService null, so getClass throws a NullPointerException.
            // This catch turns it, like any failed instantiation, into an IllegalStateException.
            return lockService.getClass().newInstance();
        }
        catch (Exception e) {
            log.error("getLockService", e);
            throw new IllegalStateException("getLockService() could not created!");
        }
    }

    public static synchronized TransactionService getTransactionService() {
        TransactionService transactionService = (TransactionService) registry.registeredObjects.get(TRANSACTION_SERVICE_KEY);
        try {
            return transactionService.getClass().newInstance();
        }
        catch (Exception e) {
            log.error("getTransactionService", e);
            throw new IllegalStateException("getTransactionService() could not created!");
        }
    }
}
