/*
 * Logger wraps a log4j 1.2 logger and forwards each call to it unchanged; the enabled checks and
 * getLevel ask the wrapped logger, so the log4j configuration decides what is written.
 */
package com.belmemex.core.log;

import org.apache.log4j.Level;

/**
 * A {@link Log} over a log4j 1.2 logger of the same name.
 */
public class Logger implements Log {

	private final org.apache.log4j.Logger logger;

	protected Logger(org.apache.log4j.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(Class clazz) {
		// Each call builds a new wrapper, while log4j hands back one logger per name, so wrappers
		// for the same class share its level.
		return new Logger(org.apache.log4j.Logger.getLogger(clazz));
	}

	public static Logger getLogger(String name) {
		return new Logger(org.apache.log4j.Logger.getLogger(name));
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		// log4j 1.2 has no isWarnEnabled or isErrorEnabled, so these two ask isEnabledFor with the
		// level.
		return logger.isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled() {
		return logger.isEnabledFor(Level.ERROR);
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void debug(Object message, Throwable t) {
		logger.debug(message, t);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void info(Object message, Throwable t) {
		logger.info(message, t);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	public void fatal(Object message) {
		logger.fatal(message);
	}

	public void fatal(Object message, Throwable t) {
		logger.fatal(message, t);
	}

	public String getLevel() {
		// The effective level falls back to the nearest ancestor with a level set, e.g. "DEBUG".
		return logger.getEffectiveLevel().toString();
	}
}
