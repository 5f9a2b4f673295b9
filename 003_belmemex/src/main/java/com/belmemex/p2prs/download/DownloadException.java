package com.belmemex.p2prs.download;

/**
 * 
 * Any runtime exception thrown by the Download Manager
 * 
 */

public class DownloadException extends RuntimeException {

	private static final long serialVersionUID = 1372105109135886854L;

	/**
	 * Unchecked, so callers are not forced to catch or declare it.
	 */
	public DownloadException() {
		super();
	}

	/**
	 * @param message
	 */
	public DownloadException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public DownloadException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public DownloadException(String message, Throwable cause) {
		super(message, cause);
	}

}
