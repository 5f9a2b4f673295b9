/*
 * Local, mutable copy of a network Contact, exposed through IContact. The copying constructor
 * reads each Contact getter once into plain fields, so later changes to the source Contact don't
 * show here. The no-argument constructor leaves every field at its Java default (0, null or false)
 * for callers to fill in through the setters. Every value goes in and out unchanged, with no
 * checks. toString prints all ten fields in one parenthesised line for logging.
 */
package com.belmemex.services.cud.userinfo;

import com.belmemex.cud.client.IContact;
import com.belmemex.cud.client.network.Contact;

public class ContactAdapter implements IContact{

	private long id;
	private String belmemexName;
	private String status;
	private String name;
	private String info;
	private String checkCode;
	private String inviteType;
	private long version;
	private String accountId;
	/**
	 * Starts false for the no-argument constructor; the copying constructor overwrites it with the
	 * source's flag.
	 */
	private boolean isMyContact = false;

	public boolean isMyContact() {
		return isMyContact;
	}

	public void setMyContact(boolean isMyContact) {
		this.isMyContact = isMyContact;
	}

	/**
	 * contact must not be null, because the first getter call dereferences it. Each value is
	 * routed through the matching setter, so any check added to a setter later also applies to
	 * copied contacts.
	 */
	public ContactAdapter(Contact contact) {
		setId(contact.getId());
		setBelmemexName(contact.getBelmemexName());
		setStatus(contact.getStatus());
		setInviteType(contact.getInviteType());
		setName(contact.getName());
		setInfo(contact.getInfo());
		setCheckCode(contact.getCheckCode());
		setVersion(contact.getVersion());
		setAccountId(contact.getAccountId());
		setMyContact(contact.isMyContact());		
	}

	/**
	 * Leaves id and version at 0, every string null and isMyContact false until the setters are
	 * called.
	 */
	public ContactAdapter() {
		
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBelmemexName() {
		return belmemexName;
	}

	public void setBelmemexName(String belmemexName) {
		this.belmemexName = belmemexName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getCheckCode() {
		return checkCode;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public String getInviteType() {
		return inviteType;
	}

	public void setInviteType(String inviteType) {
		this.inviteType = inviteType;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * Prints fields in a fixed order (id, belmemexName, status, inviteType, name, info, checkCode,
	 * version, isMyContact, accountId), which differs from declaration order. Null fields print as
	 * "null", e.g. "(5, null, null, null, null, null, null, 0, false, null)".
	 */
	@Override
	public String toString(){
		// A StringBuffer appends a null reference as the text "null", so an unset field never
		// makes toString throw.
		final StringBuffer buffer = new StringBuffer();
		buffer.append( "(" ).append( this.getId() ).append( ", " );
		buffer.append( this.getBelmemexName() ).append( ", " );
		buffer.append( this.getStatus() ).append( ", " );
		buffer.append( this.getInviteType() ).append( ", " );
		buffer.append( this.getName() ).append( ", " );
		buffer.append( this.getInfo() ).append( ", " );
		buffer.append( this.getCheckCode() ).append( ", " );
		buffer.append( this.getVersion() ).append( ", " );
		buffer.append( this.isMyContact() ).append( ", " );
		buffer.append( this.getAccountId() ).append( ")" );
		return buffer.toString();
	}
}
