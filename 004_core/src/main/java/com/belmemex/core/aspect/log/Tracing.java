package com.belmemex.core.aspect.log;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;

/**
 * Tracing aspect base: logs the entry to and the exit from the woven methods and constructors at
 * debug level. Subclasses name the log; the woven code calls the advice methods by the names the
 * AspectJ compiler gave them.
 */
public abstract class Tracing extends LogManagement {

	/** Before a method: its signature and arguments. */
	public void ajc$before$com_belmemex_core_aspect_log_Tracing$1$9a705811(JoinPoint joinPoint) {
		getLog().debug("Entering " + joinPoint.getSignature().toLongString() + " with " + Arrays.toString(joinPoint.getArgs()));
	}

	/** After a method returned: its signature and result. */
	public void ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$2$9a705811(Object result, JoinPoint.StaticPart joinPoint) {
		getLog().debug("Exiting " + joinPoint.getSignature().toLongString() + " returning " + result);
	}

	/** Before a constructor of a traced type. */
	public void ajc$before$com_belmemex_core_aspect_log_Tracing$3$f267b177(JoinPoint.StaticPart joinPoint) {
		getLog().debug("Creating " + joinPoint.getSignature().toLongString());
	}

	/** After a constructor of a traced type. */
	public void ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$4$f267b177(JoinPoint.StaticPart joinPoint) {
		getLog().debug("Created " + joinPoint.getSignature().toLongString());
	}

	/** Before a constructor of a traced singleton. */
	public void ajc$before$com_belmemex_core_aspect_log_Tracing$5$bc788b84(JoinPoint.StaticPart joinPoint) {
		getLog().debug("Creating instance " + joinPoint.getSignature().toLongString());
	}

	/** After a constructor of a traced singleton. */
	public void ajc$afterReturning$com_belmemex_core_aspect_log_Tracing$6$bc788b84(JoinPoint.StaticPart joinPoint) {
		getLog().debug("Created instance " + joinPoint.getSignature().toLongString());
	}
}
