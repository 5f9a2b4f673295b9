/*
 * Adds no properties to ExternalAccount; only its factory differs, asking the connection for a
 * Contact instance.
 */
package com.belmemex.models.personal;

import com.belmemex.objectmanager.IConnection;

public class Contact extends ExternalAccount {

	private static final long serialVersionUID = 911599826474047803L;

	public static Contact newContactInstance(IConnection connection) {
		return (Contact)connection.newObjectInstance(Contact.class);
	}
}
