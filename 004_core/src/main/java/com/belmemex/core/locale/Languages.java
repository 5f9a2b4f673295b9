/*
 * Lazily creates one shared Languages instance; getInstance is synchronized, so concurrent first
 * calls still build only one.
 */
package com.belmemex.core.locale;

public class Languages extends BaseLocale {
    private static Languages self = null;

    private Languages() {
        super();
    }

    public static synchronized Languages getInstance() {
        if (self == null) {
            self = new Languages();
        }
        return self;
    }


}
