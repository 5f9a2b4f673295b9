package com.belmemex.workplace;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.proxy.BelmemexProxyAuthenticator;

import java.net.Authenticator;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Encapsulates battle with madness of java proxy settings.
 * <p/>
 * Since in the current protocol proxies are transparent on tcp layer, there is no any special interface what obtain
 * proxy settings itself. That's why, we have to set settings up, using standard properties.
 * <p/>
 * This class hides from user proxy-settings-holders in the hierarchy. User must call initProxy() to initialize
 * proxies.
 */
public class ProxySettings {

    /**
     * Host and port keys are the ones the JDK HTTP client reads; all four are set or cleared
     * together in applySettings.
     */
    private static Log log = LogService.getLog(ProxySettings.class);

    private static final String key_http_proxyHost = "http.proxyHost";
    private static final String key_http_proxyPort = "http.proxyPort";
    private static final String key_http_proxyUser = "http.proxyUser";
    private static final String key_http_proxyPass = "http.proxyPassword";

    /** This key is set up from wrapper (Or where ever it is), to clear permanent proxy setup on current workspace. */
    private static final String key_clear_proxy = "belmemex.proxy.clear";

    // Private.
    private String proxyAddress;
    /**
     * Held as text; "0" stands for no port.
     */
    private String proxyPort;
    private String proxyLogin;
    private String proxyPassword;

    // Static.
    
    /**
     * Extracts proxy settings from system properties.
     * @return Proxy settings object.
     */
    private static ProxySettings instanceFromSystemProperties() {
        // Unset properties come back as null; a missing port becomes "0" in the constructor.
        return new ProxySettings(
                System.getProperty(ProxySettings.key_http_proxyHost),
                System.getProperty(ProxySettings.key_http_proxyPort),
                System.getProperty(ProxySettings.key_http_proxyUser),
                System.getProperty(ProxySettings.key_http_proxyPass));
    }

    /**
     * Extracts proxy settings from preference store.
     * @param preferenceStore Plugin's preference store.
     * @return Proxy settings object.
     */
    private static ProxySettings instanceFromPreferences(IPreferenceStore preferenceStore) {

        // When disabled, an all-null instance is returned, which applySettings turns into cleared
        // properties.
        if (preferenceStore.getBoolean("connection.proxy.enabled"))
            return new ProxySettings(
                    preferenceStore.getString("connection.proxy.address"),
                    preferenceStore.getString("connection.proxy.port"),
                    preferenceStore.getString("connection.proxy.username"),
                    preferenceStore.getString("connection.proxy.pass"));

        ProxySettings.log.debug("Requested proxy settings from preferences, but settings are disabled in preferences. " +
                "Returning null");
        return new ProxySettings(null, null, null, null);
    }

    // Constructors.
    private ProxySettings(String address, String port, String login, String password) {
        proxyAddress = address;
        // Null or empty port becomes "0" so Integer.parseInt in applySettings gets a number, e.g.
        // "" gives "0" while "8080" stays.
        proxyPort = (null != port && !port.equals("")) ? port : "0";
        proxyLogin = login;
        proxyPassword = password;
    }

    // Public.
    /**
     * Appies proxy settings, eigther from jvm properties, or from preferences, depending on user's needs.
     */
    public void applySettings() {
        // Native code.
        if (null != proxyAddress && !proxyAddress.equals(""))
            System.setProperty(ProxySettings.key_http_proxyHost, proxyAddress);
        else
            System.clearProperty(ProxySettings.key_http_proxyHost);

        // A port of "0" clears the property as well.
        if (null != proxyPort && !proxyPort.equals("") && !proxyPort.equals("0"))
            System.setProperty(ProxySettings.key_http_proxyPort, proxyPort);
        else
            System.clearProperty(ProxySettings.key_http_proxyPort);

        if (null != proxyLogin && !proxyLogin.equals(""))
            System.setProperty(ProxySettings.key_http_proxyUser, proxyLogin);
        else
            System.clearProperty(ProxySettings.key_http_proxyUser);

        if (null != proxyPassword && !proxyPassword.equals(""))
            System.setProperty(ProxySettings.key_http_proxyPass, proxyPassword);
        else
            System.clearProperty(ProxySettings.key_http_proxyPass);

        // Through authenticator
        boolean b_UseAuthentication = (null != proxyLogin && !proxyLogin.equals("")) ? true : false;
        // The shared authenticator gets the same values as the properties; the port is never null
        // after the constructor but must be numeric.
        BelmemexProxyAuthenticator.getProxyAuthenticator().setParameters(
                b_UseAuthentication, proxyAddress,
                Integer.parseInt(proxyPort), proxyLogin, proxyPassword);
        // Installed as the JVM-wide default, replacing any other Authenticator.
        Authenticator.setDefault(BelmemexProxyAuthenticator.getProxyAuthenticator());

        if (log.isDebugEnabled()) {
            // The password is masked with asterisks in both log lines.
            log.debug("Settings applied: native proxyAddress|proxyPort|proxyLogin|proxyPassword - " +
                    proxyAddress + "|" + proxyPort + "|" + proxyLogin + "|" + "****");

            log.debug("Settings applied: in sys proxyAddress|proxyPort|proxyLogin|proxyPassword - " +
                    System.getProperty(ProxySettings.key_http_proxyHost) + "|" +
                    System.getProperty(ProxySettings.key_http_proxyPort) + "|" +
                    System.getProperty(ProxySettings.key_http_proxyUser) + "|" +
                    "****");
        }
    }

    /**
     * Tells, if proxy settings are defined (valid to set).
     * @return True, if we are to apply proxy, false otherwise.
     */
    public boolean proxySettingsDefined() {

        // Login and password play no part; a host with port "0" counts as undefined.
        return (null != proxyAddress && !proxyAddress.equals("") &&
                null != proxyPort && !proxyPort.equals("") && !proxyPort.equals("0"));
    }

    /**
     * Looks at java proxy settings and reset them up.
     */
    private static void clearProxy() {
        // Only the properties and authenticator parameters are reset; the default Authenticator is
        // left as it is.
        System.clearProperty(ProxySettings.key_http_proxyHost);
        System.clearProperty(ProxySettings.key_http_proxyPort);
        System.clearProperty(ProxySettings.key_http_proxyUser);
        System.clearProperty(ProxySettings.key_http_proxyPass);

        // Through authenticator
        BelmemexProxyAuthenticator.getProxyAuthenticator().setParameters(
                false, null, 0, null, null);
    }

    /**
     * Looks to the system properties, in order to find belmemex-defined proxy clear-flag.
     * @return True, if we have to clear current workspace proxy settings, false otherwise.
     */
    private static boolean isClearProxyFlagSet() {
        // Any non-empty value, e.g. "false", counts as set.
        String flag = System.getProperty(ProxySettings.key_clear_proxy);
        return (null != flag && !flag.equals(""));
    }

    /**
     * Initializes proxy settings.
     * @param preferenceStore Preference store reference.
     * @param propertiesFirst
     * If true, we looks for proxy settings in system properties.
     * If they are not defined, or propertiesFirst flag is not set, we use settings from (UI) preference store.
     * If flag is set and proxy settings are not null - we surely use settings from system properties.
     * @param absolutePriority If true, clear setting has absolute priority.
     */
    public static void initProxy(IPreferenceStore preferenceStore, boolean propertiesFirst, boolean absolutePriority) {

        // This is to disable proxy: in case it was set up from wrapper.
        ProxySettings.log.debug("Initializing proxy...");
        // With absolutePriority the clear flag wins over both sources and nothing is applied.
        if (absolutePriority && ProxySettings.isClearProxyFlagSet()) {
            ProxySettings.log.debug("Clearing proxy settings in the system");
            ProxySettings.clearProxy();
            return;
        }

        ProxySettings settings = null;

        if (propertiesFirst) {
            settings = ProxySettings.instanceFromSystemProperties();
            ProxySettings.log.debug("Have extracted proxy settings from system properties...");
            // System properties are used only when they give a host and a non-zero port; otherwise
            // preferences win, and disabled preferences clear everything.
            if (!settings.proxySettingsDefined()) {
                ProxySettings.log.debug("Proxy not defined by system properties, overriding...");
                settings = ProxySettings.instanceFromPreferences(preferenceStore);
            }
        }
        else {
            ProxySettings.log.debug("Have extracted proxy settings from preferences...");
            settings = ProxySettings.instanceFromPreferences(preferenceStore);
        }

        ProxySettings.log.debug("Applying proxy settings...");
        // Never null here; both branches assign settings.
        settings.applySettings();
    }
}
