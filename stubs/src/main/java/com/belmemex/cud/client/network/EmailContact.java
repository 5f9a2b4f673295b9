/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.network;

import com.belmemex.cud.client.IEmailContact;

/**
 * A contact to be invited by e-mail, copied from the caller's IEmailContact.
 */
public class EmailContact implements IEmailContact {

	private final String email;
	private final String firstName;
	private final String lastName;

	public EmailContact(IEmailContact contact) {
		this.email = contact.getEmail();
		this.firstName = contact.getFirstName();
		this.lastName = contact.getLastName();
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
