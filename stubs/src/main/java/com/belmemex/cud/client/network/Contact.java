/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.network;

import com.belmemex.cud.client.IContact;

/**
 * One entry of a user's CUD contact list, seen from that user's side. Status is "A" (active),
 * "P" (pending) or "D" (deleted); invite type is "C" (Belmemex user), "E" (e-mail) or "S"
 * (social network). info holds the Belmemex name, e-mail address or social network id.
 */
public class Contact implements IContact {

	private final long id;
	private final String belmemexName;
	private final String status;
	private final String name;
	private final String info;
	private final String checkCode;
	private final String inviteType;
	private final long version;
	private final String accountId;
	private final boolean myContact;

	public Contact(long id, String belmemexName, String status, String name, String info, String checkCode,
			String inviteType, long version, String accountId, boolean myContact) {
		this.id = id;
		this.belmemexName = belmemexName;
		this.status = status;
		this.name = name;
		this.info = info;
		this.checkCode = checkCode;
		this.inviteType = inviteType;
		this.version = version;
		this.accountId = accountId;
		this.myContact = myContact;
	}

	public long getId() {
		return id;
	}

	public String getBelmemexName() {
		return belmemexName;
	}

	public String getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}

	public String getCheckCode() {
		return checkCode;
	}

	public String getInviteType() {
		return inviteType;
	}

	public long getVersion() {
		return version;
	}

	public String getAccountId() {
		return accountId;
	}

	/**
	 * True when this user asked for the contact, false when the other side did.
	 */
	public boolean isMyContact() {
		return myContact;
	}
}
