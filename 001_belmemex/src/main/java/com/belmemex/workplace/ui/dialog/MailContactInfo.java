package com.belmemex.workplace.ui.dialog;

/**
 * A contact to invite by e-mail: first name, last name and e-mail address.
 * <p>
 * The tables that edit contacts use the names of the declared fields as column properties, in
 * declaration order (first name, last name, e-mail), and split pasted lines into as many parts
 * as there are declared fields. Keep exactly these three fields in this order.
 */
public class MailContactInfo {

	String firstName;

	String lastName;

	String eMail;

	public MailContactInfo(String firstName, String lastName, String eMail) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.eMail = eMail;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}
}
