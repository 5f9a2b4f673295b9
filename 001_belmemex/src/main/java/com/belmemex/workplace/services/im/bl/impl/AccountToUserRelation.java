/*
 * Pairs an account id with a Belmemex name; equals and hashCode use only the account id, so
 * hash-based collections treat relations with the same account id as one entry, whatever their
 * names.
 */
package com.belmemex.workplace.services.im.bl.impl;

class AccountToUserRelation {
	private String accountId;
	private String belmemexName;
	
	public AccountToUserRelation(String accountId, String belmemexName) {
		this.accountId = accountId;
		this.belmemexName = belmemexName;
	}

	public String getAccountId() {
		return accountId;
	}

	/**
	 * Changing the id while the object sits in a HashSet or HashMap leaves it filed under its old
	 * hash.
	 */
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getBelmemexName() {
		return belmemexName;
	}

	public void setBelmemexName(String belmemexName) {
		this.belmemexName = belmemexName;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The result is 31 plus the account id's hash, or exactly 31 when the id is null; leaving
		// the name out keeps this consistent with equals.
		result = prime * result
				+ ((accountId == null) ? 0 : accountId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AccountToUserRelation other = (AccountToUserRelation) obj;
		if (accountId == null) {
			if (other.accountId != null) {
				return false;
			}
		} else if (!accountId.equals(other.accountId)) {
			return false;
		}
		return true;
	}
}
