/*
 * Looks up localized UI strings from a resource bundle named after this package plus
 * "SWTStringResource". The bundle is loaded once, for the default locale, when the class
 * initializes. A missing or empty entry falls back to the key itself, so callers always get a
 * displayable string.
 */
package com.belmemex.forms.swt;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SWTStringResource {
	public static final String EXCEPTION_RESOURCE_NAME = "SWTStringResource";
	/**
	 * A missing bundle makes class initialization fail, so the first getMessage call would throw
	 * instead of falling back.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(SWTStringResource.class.getPackage().getName() + "." + EXCEPTION_RESOURCE_NAME, Locale.getDefault());

	public static String getMessage(String resourceKey) {
		String messageValue = null;
		try{
			messageValue = resourceBundle.getString(resourceKey);
		} catch (MissingResourceException e) {
		}
		if(messageValue == null || messageValue.equals(""))
			messageValue = resourceKey;
		return messageValue;
	}

	/**
	 * Found entries are formatted with MessageFormat, so "{0}" is replaced by inserts[0]. Example:
	 * an entry "Open {0}" with inserts {"file"} yields "Open file". On fallback the bare key is
	 * returned and inserts are ignored.
	 */
	public static String getMessage(String resourceKey, String[] inserts) {
		String messageValue = null;
		try {
			messageValue = resourceBundle.getString(resourceKey);
		} catch (MissingResourceException e) {
		}
		if (messageValue == null || messageValue.equals("")) {
			messageValue = resourceKey;
		} else {
			messageValue = new MessageFormat(messageValue, Locale.getDefault()).format((Object[])inserts);
		}
		return messageValue;
	}
}
