/*
 * Lazily creates one shared Countries instance; getInstance is synchronized, so concurrent first
 * calls still build only one.
 */
package com.belmemex.core.locale;

public class Countries extends BaseLocale {
    private static Countries self = null;

    private Countries() {
        super();
    }

    public static synchronized Countries getInstance() {
        if (self == null) {
            self = new Countries();
        }
        return self;
    }

}
