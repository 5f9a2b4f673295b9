package com.belmemex.workplace.ui.preferences;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 
 * Helper class to get NLSed messages.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.belmemex.workplace.ui.preferences.messages"; //$NON-NLS-1$

    /**
     * Loaded once when the class initialises. A missing bundle makes Messages fail to initialise,
     * so getString is never reached.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Get a String from the resource bundle.
     *
     * @param key
     *            Key into resource bundle
     * @return the String for the key, or the key enclosed in '!' if there is no such String
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A char plus a String concatenates, so an absent key "x" yields "!x!", not a number.
            return '!' + key + '!';
        }
    }
}
