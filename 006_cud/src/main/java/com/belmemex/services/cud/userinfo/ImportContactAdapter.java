package com.belmemex.services.cud.userinfo;

import com.belmemex.cud.client.network.ImportContact;

/**
 * Copies the name and e-mail address of one imported contact.
 */
public class ImportContactAdapter{

	private String name;
	private String email;

	public ImportContactAdapter( ImportContact contact ) {
		this.name = contact.getName();
		this.email = contact.getEmail();
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

}
