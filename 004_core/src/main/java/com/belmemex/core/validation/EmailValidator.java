/*
 * Checks whether a string is a valid mailbox by passing it to EmailAddress.isValidMailbox and
 * returning that result unchanged.
 */
package com.belmemex.core.validation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.EmailAddress;

public class EmailValidator {

	private static final Log log = LogService.getLog(EmailValidator.class);

	public static boolean validateEmail(final String email) {
		boolean isValidEmail = EmailAddress.isValidMailbox(email);
		// The debug guard skips building the message string when debug logging is off.
		if (log.isDebugEnabled())
			log.debug(" Email address - " + email + " - is incorrect? -> " + isValidEmail);
		return isValidEmail;
	}

}
