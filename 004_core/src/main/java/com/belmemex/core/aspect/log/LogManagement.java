package com.belmemex.core.aspect.log;

import org.aspectj.lang.JoinPoint;

import com.belmemex.core.log.Log;

/**
 * Aspect base that logs the exceptions thrown out of the woven join points. The woven code calls
 * its advice method by the name the AspectJ compiler gave it.
 */
public abstract class LogManagement {

	protected abstract Log getLog();

	/** After throwing: logs the exception with the join point it left. */
	public void ajc$afterThrowing$com_belmemex_core_aspect_log_LogManagement$1$e9dbc24e(Throwable t, JoinPoint.StaticPart joinPoint) {
		getLog().error("Exception in " + joinPoint.getSignature().toLongString(), t);
	}
}
