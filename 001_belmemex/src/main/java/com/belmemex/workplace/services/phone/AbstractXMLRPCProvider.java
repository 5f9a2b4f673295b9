package com.belmemex.workplace.services.phone;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.xmlrpc.XmlRpcException;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Base for phone XML-RPC providers: server address, reply timeout, the login flag and shared
 * failure handling.
 */
public abstract class AbstractXMLRPCProvider implements IXMLRPCProvider {

	protected static final String WPAPI_CONFERENCE = "wpapi_wp_api__makeConference"; //$NON-NLS-1$
	protected static final String WPAPI_MAKE_CALL = "wpapi_wp_api__makeCall"; //$NON-NLS-1$
	protected static final String WPAPI_LOGOUT = "wpapi_wp_api__logout"; //$NON-NLS-1$
	protected static final String WPAPI_LOGIN = "wpapi_wp_api__login"; //$NON-NLS-1$
	protected static final String WPAPI_BALANCE = "wpapi_wp_api__getBalance"; //$NON-NLS-1$

	private static final String URI_PATTERN = "http://{0}:{1}"; //$NON-NLS-1$

	private IPreferenceStore preferenceStore = WorkplacePlugin.getDefault().getPreferenceStore();

	protected static final String PROTOCOL_VERSION = "1.0.0.0"; //$NON-NLS-1$
	
	/**
	 * Subclasses set this from the login reply and clear it on logout.
	 */
	protected boolean isLogin = false;

	/** Specifical for logging */
	protected Log log = LogService.getLog(AbstractXMLRPCProvider.class);
	
	/* (non-Javadoc)
	 * @see com.belmemex.workplace.services.phone.IXMLRPCProvider#isLogin()
	 */
	public boolean isLogin() {
		return isLogin;
	}

	protected int getResponseTimeOut() {
		// The preference is in seconds; a value of 5 gives 5000 ms.
		return 1000 * preferenceStore.getInt("workplace.phone.response.timeout"); //$NON-NLS-1$

	}
	
	protected String getURI() {
		return MessageFormat.format(URI_PATTERN, preferenceStore
				.getString("workplace.phone.address"), preferenceStore //$NON-NLS-1$
				.getString("workplace.phone.port")); //$NON-NLS-1$
	}
	
	/**
	 * Centralized handle during exception occurred.
	 * The method makes log-out and create <code>CPInteractionResult</code>
	 * 
	 * @param t
	 * 		handled error
	 * @param errorCode
	 * 		code for response
	 * @return
	 */
	protected CPInteractionResult handleException(Throwable t,int errorCode){
		// Every failure logs out first. BelmemexPhoneRPCService.logout always clears isLogin, so
		// the next operation will log in again.
		logout();
		
		if (t instanceof XmlRpcException) {
			log.debug("XmlRpcException an occured during "+//$NON-NLS-1$
					" make call or conference to belmemex phone", t);//$NON-NLS-1$

			return new CPInteractionResult(errorCode, t.getMessage());
		} else if (t instanceof IOException) {
			log.debug("IOException an occured during "+//$NON-NLS-1$
					" make call or conference to belmemex phone", t);//$NON-NLS-1$

			return new CPInteractionResult(errorCode, t.getMessage());
		} else {
			log.debug("Throws an exception during " +//$NON-NLS-1$
								"make call or conference to belmemex phone",t);//$NON-NLS-1$

			// Only XmlRpcException and IOException keep the caller's error code; any other
			// throwable is reported as XML_RPC_THROWABLE.
			return new CPInteractionResult(CPInteractionResult.XML_RPC_THROWABLE, t.getMessage());
		}
	
	}
	
	/**
	 * Writes debug-log 
	 * 
	 * @param message
	 */
	protected void writeToDebugLog(String message){
		log.debug(message);
	}

	
	/**
	 * Writes debug-log 
	 * 
	 * @param message
	 * @param t
	 */
	protected void writeToDebugLog(String message,Throwable t){
		log.debug(message, t);
	}
	
}
