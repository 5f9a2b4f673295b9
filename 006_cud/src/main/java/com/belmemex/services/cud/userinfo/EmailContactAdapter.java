package com.belmemex.services.cud.userinfo;

import com.belmemex.cud.client.IEmailContact;

/**
 * A contact to be invited by e-mail: the address with the first and last name to greet.
 */
public class EmailContactAdapter implements IEmailContact{

	private String email;
	private String firstName;
	private String lastName;

	public EmailContactAdapter( String email, String firstName, String lastName ) {
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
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
