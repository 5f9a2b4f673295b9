package com.belmemex.workplace.util;

import com.belmemex.core.util.FileUtils;
import com.belmemex.workplace.services.data.ConfigurationFiles;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Helper for reading and setting language preferences.
 */
public class LanguagePreferences {

    /**
     * The constant for property start phrase.
     */
    private static final String TEST_BUNDLE_NAME_PREFIX = "com.belmemex.nl.language_";

    /**
     * default system locale.
     */
    private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    /**
     * Get list of available locales.
     * 
     * @return list of available locales.
     */
    public static List<Locale> getAvailableLocales() {
        Locale[] allLocales = Locale.getAvailableLocales();
        List<Locale> availableLocales = new LinkedList<Locale>();
        // English always comes first. If an English pack exists, English locales are added again,
        // so the list may hold several locales of one language.
        availableLocales.add(DEFAULT_LOCALE);
        for (Locale locale : allLocales) {
            // Every installed locale of a language with a pack is included, so country variants
            // such as en_US and en_GB all appear.
            if (isLanguagePackAvailable(locale.getLanguage())) {
                availableLocales.add(locale);
            }
        }
        return availableLocales;
    }

    /**
     * Check availability of resource bundle for specified language.
     * 
     * @param language the language.
     * @return true - if bondle exists, otherwise false.
     */
    public static boolean isLanguagePackAvailable(String language) {
        try {
            // A pack is recognised by its bundle name, e.g. "com.belmemex.nl.language_de" for
            // German.
            ResourceBundle.getBundle(TEST_BUNDLE_NAME_PREFIX + language);
            return true;
        } catch (MissingResourceException mre) {
            return false;
        }
    }

    /**
     * Get array of available languages with display name ans ISO language code.
     * 
     * @return array of supported languages.
     */
    public static String[][] getAvailableLanguages() {
        List<String[]> supportedLanguages = new LinkedList<String[]>();
        List<Locale> availableLocales = getAvailableLocales();
        // goes through locales and filter its by language.
        Set<String> processedLanguages = new HashSet<String>();
        for (Locale locale : availableLocales) {
            // check that this language is not processed.
            if (!processedLanguages.contains(locale.getLanguage())) {
                // Each entry is {display name, language code}. The display name is in the current
                // default locale.
                String[] data = new String[] {locale.getDisplayLanguage(),
                        locale.getLanguage()};
                supportedLanguages.add(data);
                processedLanguages.add(locale.getLanguage());
            }
        }
        return supportedLanguages.toArray(new String[supportedLanguages.size()][]);
    }

    /**
     * Get workplace language from preference store.
     * 
     * @return selected language.
     */
    public static String getPreferenceStoreLanguage() {
        return WorkplacePlugin.getDefault().getPreferenceStore()
                .getString("ui.workplace.language");
    }

    /**
     * Get Workplace language.
     * 
     * @return the workplace language
     */
    public static String getWorkplaceLanguage() {
        String language = getPlatformDefaultLanguage();
        // osgi.nl from the config file wins. If it is missing or empty, the JVM default locale's
        // language is used.
        if (language == null || "".equals(language)) {
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }

    /**
     * Sets up language.
     * 
     * @return <code>true</code>, if the default language was saved and the
     *         workplace needs a restart, otherwise <code>false</code>.
     */
    public static synchronized boolean setupLanguage() {
        // try to get platform language.
        String workplaceLanguage = getWorkplaceLanguage();
        // check workplace locale.
        if (isLanguagePackAvailable(workplaceLanguage)) {
            // Only bare two-letter codes switch the locale. A value such as "de_CH" leaves the
            // locale as it is, but still returns false.
            if (workplaceLanguage != null && workplaceLanguage.length() == 2) {
                // find the locale...
                Map<String, Locale> localeNames = new HashMap<String, Locale>();
                for (Locale locale : Locale.getAvailableLocales()) {
                    // Later locales overwrite earlier ones with the same language, so the country
                    // variant chosen depends on the order of getAvailableLocales.
                    localeNames.put(locale.getLanguage(), locale);
                }
                Locale.setDefault(localeNames.get(workplaceLanguage));
                // reload resource bundle.
                WorkplacePlugin.getDefault().reloadResourceBundle();
            }
            return false;
        } else {
            try {
                // update workplace language settings for next workplace
                // run.
                saveDefaultLanguageSettings(DEFAULT_LOCALE.getLanguage());
                // true means osgi.nl now says English. It takes effect only after a restart.
                return true;
            } catch (IOException ioe) {
                // cannot save language settings - set workplace
                // resource bundle to default language.
                // this language must be available.
                Locale.setDefault(DEFAULT_LOCALE);
                WorkplacePlugin.getDefault().reloadResourceBundle();
                return false;
            }
        }
    }

    /**
     * Get default platform language from the configuration ini file.
     * 
     * @return default platform language.
     */
    public static String getPlatformDefaultLanguage() {
        FileUtils fileUtils = FileUtils.getInstance();
        File iniFile = ConfigurationFiles.CONFIG_INI.getFile();
        String result = "";
        // A missing config file gives "", as does a missing osgi.nl entry.
        if (iniFile.exists()) {
            Properties properties = fileUtils.loadProperties(iniFile);
            result = properties.getProperty("osgi.nl"); 
            result = (result == null ? "" : result);
        }
        return result;
    }

    /**
     * Save default workplace language settings. Needs to restart workplace for
     * take effect.
     * 
     * @param language language.
     */
    public static void saveDefaultLanguageSettings(String language) throws IOException {
        FileUtils fileUtils = FileUtils.getInstance();
        File iniFile = ConfigurationFiles.CONFIG_INI.getFile();
        try {
            // This creates the file on first run so it can be loaded. An existing file is left as
            // it is. A failure is rethrown so setupLanguage can fall back to English.
            iniFile.createNewFile();
        } catch (IOException e) {
            // cannot create file to write data
            throw e;
        }
        Properties properties = fileUtils.loadProperties(iniFile);
        // The existing entries are loaded first, so other settings in the file survive the store.
        properties.setProperty("osgi.nl", language);
        fileUtils.storeProperties(properties, iniFile);

    }
}
