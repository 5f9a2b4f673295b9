/*
 * Looks up user messages in the com.belmemex.forms.messages bundle for the locale named by the
 * language descriptor, optionally filling placeholders with MessageFormat. Any failure, such as a
 * missing bundle, a missing key or a null descriptor, is swallowed and the key itself is returned.
 */
package com.belmemex.forms;

import com.belmemex.repository.runtime.ILanguageDescriptor;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class Message {
	public static String getMessage(String key,
			ILanguageDescriptor languageDescriptor) {
		String res = key;
		try {
			Locale currentLocale;
			currentLocale = new Locale(languageDescriptor.getName());
			ResourceBundle messageBundle = ResourceBundle.getBundle(
					"com.belmemex.forms.messages", currentLocale);
			res = messageBundle.getString(key);
		} catch (Exception e) {
		}

		return res;
	}

	public static String getMessage(String key,
			ILanguageDescriptor languageDescriptor, Object params[]) {
		String res = key;
		try {
			Locale currentLocale;
			currentLocale = new Locale(languageDescriptor.getName());
			ResourceBundle messageBundle = ResourceBundle.getBundle(
					"com.belmemex.forms.messages", currentLocale);
			res = messageBundle.getString(key);
			// If formatting throws, res already holds the unformatted bundle text, so that text is
			// returned rather than the key.
			res = MessageFormat.format(res, params);
		} catch (Exception e) {
		}

		return res;
	}
}
