package com.belmemex.workplace.services.presence;

/**
 * Callback for account status changes; each event carries one account's new status.
 */
public interface IAccountStatusListener {
	/**
	 * Called when the status of an account changes.
	 * 
	 * @param statusEvent AccountStatusEvent object describing the account's
	 *						new status.
	 */
	public void statusChanged(final AccountStatusEvent statusEvent);
}
