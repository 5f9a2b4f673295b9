package com.belmemex.core.log;

/**
 * Hands out the program's logs.
 */
public final class LogService {

	private LogService() {
	}

	public static Log getLog(Class clazz) {
		return Logger.getLogger(clazz);
	}
}
