/*
 * Wraps one computer record: name, peerId and an isCurrent flag in the inherited property store,
 * plus the account end of the AccountComputers relation. Account.getLocalComputer returns the
 * computer whose isCurrent is Boolean true, so setIsCurrent decides what that method finds.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;

public class Computer extends AObject {

	private static final long serialVersionUID = -4968222947007248318L;

	public static Computer newComputerInstance(IConnection connection) {
		return (Computer)connection.newObjectInstance(Computer.class);
	}
	
	public Boolean getIsCurrent() {
		return (Boolean)getProperty("isCurrent");
	}
	
	public String getName() {
		return (String)getProperty("name");
	}

	public String getPeerId() {
		return (String)getProperty("peerId");
	}

	public void setIsCurrent(Boolean isCurrent) {
		setProperty("isCurrent", isCurrent);
	}
	
	public void setName(String name) {
		setProperty("name", name);
	}

	public void setPeerId(String peerId) {
		setProperty("peerId", peerId);
	}

	/**
	 * Reads the single account on the account role, the opposite end of
	 * Account.getComputerByAccountComputers.
	 */
	public Account getAccountByAccountComputers() {
		return (Account)getObjectByRelation("AccountComputers", "account");
	}

	public void setAccountByAccountComputers(Account account) {
		setObjectByRelation("AccountComputers", "account", account);
	}
}
