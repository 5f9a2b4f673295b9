package com.belmemex.workplace.services.phone;

import java.util.HashMap;

/**
 * Contains interaction result and returns to user
 * 
 */
public class CPInteractionResult {
	/** Interaction status */
	public final static int FAILED = -1;

	/** Interaction status */
	public final static int WAITING = 0;

	/** Interaction status */
	public final static int OK = 1;

	/** Interaction status */
	public final static int CONNECTION_FAILED = 2;

	/** Interaction status */
	public final static int LOGIN_FAILED = 3;

	/** Interaction status */
	public final static int LOGOUT_FAILED = 4;

	/** Interaction status */
	public final static int CALL_FAILED = 5;

	/** Interaction status */
	public final static int CONFERENCE_FAILED = 6;

	/** Interaction status */
	public final static int BALANCE_FAILED = 7;
	
	/**
	 * Used when a failure was neither an XML-RPC nor an I/O error.
	 */
	public final static int	XML_RPC_THROWABLE = 8;

	private String message;

	private int code;

	/**
	 * Set only by the three-argument constructor; otherwise it is null.
	 */
	private HashMap<String,String> attachment;

	/**
	 * Construct interaction result
	 * 
	 * @param code
	 * @param message
	 */
	protected CPInteractionResult(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	/**
	 * Construct interaction result
	 * 
	 * @param code
	 *            status code
	 * @param message
	 *            received from belmemex phone
	 * @param attachment
	 *            received from belmemex phone
	 */
	protected CPInteractionResult(int code, String message, HashMap<String,String> attachment) {
		this(code, message);
		this.attachment = attachment;
	}

	/**
	 * Get message after interaction started
	 * 
	 * @return message received from belmemex phone
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Get status code of interaction
	 * 
	 * @return {@link #WAITING} if interaction is not received; {@link #OK} if
	 *         interaction is finished successfully; {@link #FAILED} if
	 *         interaction is finished failed
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * Return true if an interaction is successful
	 * 
	 * @return
	 */
	public boolean isSuccessfull() {
		// Only OK counts as success. WAITING, every failure code and codes outside this list, such
		// as 100, all give false.
		return code == OK;
	}

	/**
	 * Get some returned not strong typed information
	 * 
	 * @return returned data from belmemex phone attachment
	 */
	public HashMap<String,String> getAttachment() {
		// May be null. The map itself is returned, so changes the caller makes show up in this
		// result.
		return attachment;
	}
}
