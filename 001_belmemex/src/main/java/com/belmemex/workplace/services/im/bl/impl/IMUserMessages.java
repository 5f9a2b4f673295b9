/*
 * Looks up message and dialog strings by key and dialog class name in a resource bundle named
 * after this class's fully qualified name. getProperty falls back to properties loaded once, at
 * class initialization, through ClassProperties. Bundles are fetched lazily and cached in static
 * fields: one default bundle, and one localized bundle that is replaced whenever a different
 * locale is requested.
 */
package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.core.util.ClassProperties;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/*** Providing access to application messages/dialog properties
 */
public class IMUserMessages {
    public static final String DIALOG_PROPERTIES_PREFIX = "im";
    public static final String TRANSPORT_PREFIX = "transport";

    public static final String BOTH_USERS_OFFLINE = "users_offline";
    public static final String BOTH_USERS_OFFLINE_PART = "users_offline_part";
    public static final String MSG_NOT_DELIVERED = "msg_not_delivered";
    public static final String MSG_CREATED_ON = "msg_created_on";

	private static Properties properties;
    private static final String BUNDLE_NAME = IMUserMessages.class.getName(); //$NON-NLS-1$
    private static ResourceBundle RESOURCE_BUNDLE = null;
    private static ResourceBundle LOCALIZED_RESOURCE_BUNDLE = null;
    
    static {
    	properties = ClassProperties.getClassProperties(DialogPropertiesHelper.class, DIALOG_PROPERTIES_PREFIX, true);
    }

    /** Returns dialog property by specified key and class name relative to {@link DialogPropertiesHelper}
     * properties storage object
     * @param key - property key
     * @param className - dialog class simple name
     */
	public static String getProperty(String key, String className) {
		try {
			if (RESOURCE_BUNDLE == null)
				RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
			// Example: getProperty(MSG_NOT_DELIVERED, "Chat") reads bundle key
			// "im.Chat.msg_not_delivered". If the bundle or the key is missing, the resulting
			// MissingResourceException leads to the properties key "Chat.msg_not_delivered", with
			// an empty-string default.
			return RESOURCE_BUNDLE != null ? RESOURCE_BUNDLE
					.getString(IMUserMessages.DIALOG_PROPERTIES_PREFIX + "."
							+ className + "." + key) : properties.getProperty(
					className + "." + key, "");
		} catch (MissingResourceException e) {
			return properties.getProperty(className + "." + key, "");
		}
	}
	
	public static String getLocalizedProperty(String key, String className,
			String language) {
		// The locale comes from the language code alone, for example new Locale("de").
		Locale locale = new Locale(language);
		if (LOCALIZED_RESOURCE_BUNDLE == null
				|| !LOCALIZED_RESOURCE_BUNDLE.getLocale().equals(locale))
			LOCALIZED_RESOURCE_BUNDLE = ResourceBundle
					.getBundle(BUNDLE_NAME, locale);
		// There is no fallback here: a missing bundle or key throws MissingResourceException to
		// the caller.
		return LOCALIZED_RESOURCE_BUNDLE != null ? LOCALIZED_RESOURCE_BUNDLE
				.getString(IMUserMessages.DIALOG_PROPERTIES_PREFIX + "."
						+ className + "." + key)
				: properties.getProperty(className + "." + key, "");
	}
}
