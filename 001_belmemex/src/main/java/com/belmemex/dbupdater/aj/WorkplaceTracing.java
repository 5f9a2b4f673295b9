/*
 * Provides a single tracing instance tied to the "WORKPLACE" logger. When the class loads, it
 * fetches that logger, records once whether its level is DEBUG, logs that flag, and only then
 * creates the instance. If any of those steps throws, the cause is kept. aspectOf then throws
 * NoAspectBoundException carrying that cause, and ajc$if_15 exposes the DEBUG flag.
 */
package com.belmemex.dbupdater.aj;

import com.belmemex.core.aspect.log.Tracing;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.Logger;

import org.apache.log4j.Level;
import org.aspectj.lang.NoAspectBoundException;

public class WorkplaceTracing extends Tracing {

    public static final String LOGGER_NAME = "WORKPLACE";

    private static Log logger = null;

    private static boolean traceEnabled = false;

    private static Throwable initFailureCause; // triggered during static
                                               // initialization

    public static WorkplaceTracing ajc$perSingletonInstance;

    static {
        try {
            logger = Logger.getLogger(LOGGER_NAME);
            // Only a level equal to DEBUG turns tracing on; any other level leaves it false.
            traceEnabled = (Level.toLevel(logger.getLevel()) == Level.DEBUG) ? true : false;
            logger.info(new StringBuffer("log: ENABLED=").append(traceEnabled).toString());
            // Runs last, so an exception in the earlier steps leaves ajc$perSingletonInstance
            // null.
            postClinit();
        }
        catch (Throwable t) {
            // logging unavailable here
            initFailureCause = t;
        }
    }

    protected Log getLog() {
        return logger;
    }

    public static final boolean ajc$if_15() {
        return traceEnabled;
    }

    public WorkplaceTracing() {
    }

    public static WorkplaceTracing aspectOf() {
        // A null instance means loading failed, so the stored cause is attached.
        if (WorkplaceTracing.ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException(
                                             "com_belmemex_dbupdater_aj_WorkplaceTracing", WorkplaceTracing.initFailureCause);
        }
        return WorkplaceTracing.ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        // Answers false instead of throwing when loading failed.
        return WorkplaceTracing.ajc$perSingletonInstance != null;
    }

    private static void postClinit() {
        WorkplaceTracing.ajc$perSingletonInstance = new WorkplaceTracing();
    }

}
