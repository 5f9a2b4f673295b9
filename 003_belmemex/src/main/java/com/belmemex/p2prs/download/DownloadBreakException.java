package com.belmemex.p2prs.download;

/**
 * 
 * Any runtime exception thrown by the Download Manager
 * 
 */

public class DownloadBreakException extends RuntimeException {

	private static final long serialVersionUID = 1372105109135886854L;

	/**
	 * Unchecked, so download code can throw it through methods that declare no exceptions.
	 */
	public DownloadBreakException() {
		super();
	}

	/**
	 * @param message
	 */
	public DownloadBreakException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public DownloadBreakException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public DownloadBreakException(String message, Throwable cause) {
		super(message, cause);
	}

}
