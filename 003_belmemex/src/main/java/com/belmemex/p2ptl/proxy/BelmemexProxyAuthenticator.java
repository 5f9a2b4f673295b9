/*
 * Supplies proxy credentials to the JDK networking layer through one shared Authenticator. Callers
 * get the instance with getProxyAuthenticator() and store the proxy settings with setParameters().
 * The runtime then calls getPasswordAuthentication(), which returns the stored username and
 * password only for a request that matches the stored proxy.
 */
package com.belmemex.p2ptl.proxy;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 *	Proxy password authenticator class for the jxta framework
 */
public class BelmemexProxyAuthenticator extends Authenticator {
	private static final Log log = LogService
			.getLog(BelmemexProxyAuthenticator.class);
	/**
	 * Created when the class loads. The constructor is private, so this is the only instance, and
	 * every caller shares its settings.
	 */
	private static BelmemexProxyAuthenticator auth = new BelmemexProxyAuthenticator();

	private boolean proxyAuthEnabled = false;
	private String proxyHost = null;
	private int proxyPort = 0;
	private String username = null;
	private String password = null;

	public static BelmemexProxyAuthenticator getProxyAuthenticator() {
		if (log.isDebugEnabled())
			log.debug("Requested BelmemexProxyAuthenticator instance");
		return auth;
	}

	private BelmemexProxyAuthenticator() {
		super();
	}

	/**
	 * Each call replaces all five settings at once. The debug line logs the username but leaves
	 * the password out.
	 */
	public void setParameters(boolean proxyAuthEnabled, String proxyHost,
			int proxyPort, String username, String password) {
		if (log.isDebugEnabled())
			log
					.debug("Called setting params proxyAuthEnabled|proxyHost|proxyPort|username "
							+ proxyAuthEnabled
							+ "|"
							+ proxyHost
							+ "|"
							+ proxyPort + "|" + username);
		this.proxyAuthEnabled = proxyAuthEnabled;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.username = username;
		this.password = password;

		if (log.isDebugEnabled())
			log.debug("Params were set");
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		if (log.isDebugEnabled())
			log.debug("Called getPasswordAuthentication()");
		if (log.isDebugEnabled())
			log
					.debug("Working data proxyAuthEnabled|RequestorType|RequestingHost|proxyHost|RequestingPort|proxyPort "
							+ proxyAuthEnabled
							+ "|"
							+ getRequestorType()
							+ "|"
							+ getRequestingHost()
							+ "|"
							+ proxyHost
							+ "|"
							+ getRequestingPort()
							+ "|"
							+ proxyPort);
		// Credentials go out only if every test passes: authentication is enabled, the request is
		// of PROXY type, the host equals proxyHost exactly (case-sensitive String.equals), and the
		// port is nonzero and equals proxyPort. With proxyHost "proxy" and proxyPort 8080, a
		// request for "proxy":3128 gets null.
		if (proxyAuthEnabled
				&& (getRequestorType() == Authenticator.RequestorType.PROXY)
				&& (getRequestingHost() != null)
				&& getRequestingHost().equals(proxyHost)
				&& (getRequestingPort() != 0)
				&& (getRequestingPort() == proxyPort)) {
			if (log.isDebugEnabled())
				log
						.debug("Accepted authentification request. Returning username "
								+ username);
			// A null stored password gives a null char array.
			return new PasswordAuthentication(username,
					password == null ? null : password.toCharArray());
		} else {
			if (log.isDebugEnabled())
				log.debug("Rejected authentification request.");
			// Returning null tells the runtime that no credentials are available for this request.
			return null;
		}
	}
}
