package com.belmemex.core.log;

/**
 * The program's logging facade; {@link Logger} writes through log4j 1.2.
 */
public interface Log {

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	boolean isErrorEnabled();

	void debug(Object message);

	void debug(Object message, Throwable t);

	void info(Object message);

	void info(Object message, Throwable t);

	void warn(Object message);

	void warn(Object message, Throwable t);

	void error(Object message);

	void error(Object message, Throwable t);

	void fatal(Object message);

	void fatal(Object message, Throwable t);

	/** The name of the effective level (as log4j's Level.toLevel reads it). */
	String getLevel();
}
