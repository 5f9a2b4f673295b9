/*
 * Looks up this package's localized strings in a resource bundle loaded once when the class
 * initializes.
 */
package com.belmemex.workplace.init;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Access to the localized messages of this package.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.belmemex.workplace.init.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns a visible marker instead of throwing, e.g. key "title" gives
			// "!title!".
			return '!' + key + '!';
		}
	}
}
