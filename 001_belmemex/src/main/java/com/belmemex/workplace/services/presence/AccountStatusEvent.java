package com.belmemex.workplace.services.presence;

/**
 * This event is used to deliver presence information to the listeners
 */
public class AccountStatusEvent {   

	private AccountStatus status;

	AccountStatusEvent(AccountStatus status) {
		this.status = status;
	}

	/**
	 * Return received account status
	 * @return status
	 */
	public AccountStatus getAccountStatus() {
		return status;
	}
}
