package com.belmemex.workplace.ui.actions;

/**
 * The Class ActionResult.
 * 
 * The class holds information about action execution
 */
public class ActionResult {
	
	/** The is action successful. */
	private boolean isActionSuccessful;
	
	/** The result message. */
	private String resultMessage; 
	
	/**
	 * Instantiates a new action result.
	 *
	 * @param isActionSuccessful specifies if action was successful
	 * @param resultMessage describes the execution result
	 */
	public ActionResult(boolean isActionSuccessful, String resultMessage) {
		
		// The message is stored as given, so it may be null.
		this.isActionSuccessful = isActionSuccessful;
		this.resultMessage = resultMessage;
		
	}

	/**
	 * Checks if is action successful.
	 *
	 * @return true, if is action successful
	 */
	public boolean isActionSuccessful() {
		return isActionSuccessful;
	}

	/**
	 * Gets the result message.
	 *
	 * @return the result message
	 */
	public String getResultMessage() {
		return resultMessage;
	}

	/**
	 * Sets the action successful.
	 *
	 * @param isActionSuccessful specifies if action was successful
	 */
	public void setActionSuccessful(boolean isActionSuccessful) {
		// Both fields have setters, so a result can still be changed after construction.
		this.isActionSuccessful = isActionSuccessful;
	}

	/**
	 * Sets the result message.
	 *
	 * @param resultMessage describes the execution result
	 */
	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	


}
