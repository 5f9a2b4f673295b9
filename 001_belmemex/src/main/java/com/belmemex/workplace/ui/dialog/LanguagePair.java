package com.belmemex.workplace.ui.dialog;

/**
 * Contains information about supported language: it's locale string and it's readable locale name.
 */
public class LanguagePair {

    /**
     * Both values are stored as given, without checks, and never change after construction.
     */
    private String locale;

    private String localeName;

    /**
     * Constructor with two parameters.
     * @param locale Locale string.
     * @param localeName Readable locale name.
     */
    public LanguagePair(String locale, String localeName) {
        this.locale = locale;
        this.localeName = localeName;
    }

    /**
     * @return locale
     */
    public String getLocale() {
        return locale;
    }

    /**
     * @return readable locale name
     */
    public String getLocaleName() {
        return localeName;
    }

}
