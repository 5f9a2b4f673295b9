/*
 * Sets up one shared instance tied to the SWTFORMS logger. The static block fetches the logger,
 * records whether its level is DEBUG, and then creates the instance. Any failure there is kept and
 * passed to the NoAspectBoundException that aspectOf throws.
 */
package com.belmemex.swtforms.aj;

import com.belmemex.core.aspect.log.Tracing;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.Logger;

import org.apache.log4j.Level;
import org.aspectj.lang.NoAspectBoundException;

public class SwtFormsTracing extends Tracing{
	public static final String LOGGER_NAME = "SWTFORMS";
	private static Log logger;
	private static boolean traceEnabled;
	private static Throwable initFailureCause;

	protected Log getLog() {
		return SwtFormsTracing.logger;
	}

	static {
		try {
			SwtFormsTracing.logger = Logger.getLogger(LOGGER_NAME);
			// Only an exact DEBUG match sets the flag.
			SwtFormsTracing.traceEnabled = Level.toLevel(
					SwtFormsTracing.logger.getLevel()) == Level.DEBUG;
			SwtFormsTracing.logger.info("log: " + SwtFormsTracing.LOGGER_NAME
					+ "  ENABLED=" + SwtFormsTracing.traceEnabled);
			// Runs last, so if an earlier step throws, no instance exists and hasAspect returns
			// false.
			ajc$postClinit();
		} catch (Throwable exc) {
			SwtFormsTracing.initFailureCause = exc;
		}
	}

	public static final boolean ajc$if_16() {
		// The value is fixed when the class loads, so later level changes are not seen.
		return SwtFormsTracing.traceEnabled;
	}

	public static SwtFormsTracing aspectOf() {
		if (SwtFormsTracing.ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException(
					"com_belmemex_swtforms_aj_SwtFormsTracing",
					SwtFormsTracing.initFailureCause);
		}
		return SwtFormsTracing.ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return SwtFormsTracing.ajc$perSingletonInstance != null;
	}

	private static void ajc$postClinit() {
		SwtFormsTracing.ajc$perSingletonInstance = new SwtFormsTracing();
	}

	public static SwtFormsTracing ajc$perSingletonInstance;
}
