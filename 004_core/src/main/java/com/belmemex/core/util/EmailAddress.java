package com.belmemex.core.util;

import java.util.regex.Pattern;

/**
 * Checks e-mail addresses of the form local-part@domain (RFC 2822 dot-atoms).
 */
public class EmailAddress {

	private static final String ATOM = "[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+";

	private static final String LABEL = "[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?";

	private static final Pattern MAILBOX = Pattern.compile(
			ATOM + "(\\." + ATOM + ")*@" + LABEL + "(\\." + LABEL + ")*\\.[a-zA-Z]{2,}");

	/**
	 * @return true if the whole string is one mailbox address
	 */
	public static boolean isValidMailbox(String address) {
		return address != null && MAILBOX.matcher(address).matches();
	}
}
