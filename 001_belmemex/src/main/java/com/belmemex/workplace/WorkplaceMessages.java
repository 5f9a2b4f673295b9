/*
 * Looks up message strings in the com.belmemex.workplace.messages resource bundle, loaded once
 * when the class loads. A missing key yields the key itself or a caller-given default instead of
 * an exception. format fills MessageFormat placeholders in the looked-up text, for example "{0}
 * files" with args {3} gives "3 files".
 */
package com.belmemex.workplace;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class WorkplaceMessages {

    private static final String RESOURCE_BUNDLE = "com.belmemex.workplace.messages"; //$NON-NLS-1$

    private static ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    private WorkplaceMessages() {
    }

    public static String format(String key, Object[] args) {
        return MessageFormat.format(WorkplaceMessages.getString(key), args);
    }

    public static String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // Returning the key means a missing message shows up as its key text instead of
            // failing.
            return key;
        }
    }

    /**
     * Like getString(key), but the caller chooses the fallback, which may be null.
     */
    public static String getString(String key, String defaultValue) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

}
