/*
 * Talks XML-RPC to the phone application at the address and port held in preferences. It does so
 * through one lazily created singleton that keeps a single cached client with 5-second connect and
 * reply timeouts. Each public operation executes one remote method and turns the returned map into
 * a CPInteractionResult. Failures go through handleException, which logs out first. The inherited
 * isLogin flag is set from the login result and cleared by every logout, so callers can tell when
 * a fresh login is needed.
 */
package com.belmemex.workplace.services.phone;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

public class BelmemexPhoneRPCService extends AbstractXMLRPCProvider {
	
	private static BelmemexPhoneRPCService instance = null;

	private XmlRpcClient client;

	/**
	 * Builds the client eagerly. If the configured URI is malformed, the trace is printed, client
	 * stays null, and login retries creating it.
	 */
	private BelmemexPhoneRPCService() {
		super();
		try {
			getXmlRpcClient();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the instance on the first call; every later call returns that same object and its
	 * cached client.
	 */
	public static BelmemexPhoneRPCService getInstance() {
		if (instance == null) {
			instance = new BelmemexPhoneRPCService();
		}
		return instance;
	}

	/**
	 * Returns the cached client when one exists, so the address and port are read from preferences
	 * only once per process.
	 */
	private XmlRpcClient getXmlRpcClient() throws MalformedURLException {
		if (client != null)
			return client;

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(getURI()));
		client = new XmlRpcClient();
		
		config.setConnectionTimeout(5000);
		config.setReplyTimeout(5000);
		
		client.setTransportFactory(new XmlRpcCommonsTransportFactory(client));
		client.setConfig(config);
		return client;
	}
	
	/* (non-Javadoc)
	 * @see com.belmemex.workplace.services.phone.IXMLRPCProvider#login(java.lang.String, java.lang.String)
	 */
	public CPInteractionResult login(String login, String password) {
		try {
			getXmlRpcClient();
			
			Object[] loginParameters = new Object[] {
					new String(login), new String(password) };
			// Remote results come back as a map carrying optional "code" and "reason" entries,
			// which parseXmlRpcResponse reads.
			HashMap<?, ?> response = (HashMap<?, ?>) client.execute(
					WPAPI_LOGIN, loginParameters);
			
			CPInteractionResult result = parseXmlRpcResponse(response);
		
			// Sets the inherited login flag only when the code is OK; any other code leaves the
			// session marked as logged out.
			isLogin = result.isSuccessfull();
			
			return result;
		} catch (MalformedURLException e) {
			return super.handleException(e, CPInteractionResult.CONNECTION_FAILED);
		} catch (XmlRpcException e) {
			return super.handleException(e, CPInteractionResult.CALL_FAILED);
		} catch (Throwable t) {
			return super.handleException(t, CPInteractionResult.CALL_FAILED);
		} 
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.services.phone.IXMLRPCProvider#logout()
	 */
	public CPInteractionResult logout() {
		try {
			// With no login and no client, nothing is sent and code 100 is returned; since 100 is
			// not OK, isSuccessfull is false.
			if (isLogin == false && client == null ) {
				return new CPInteractionResult(100,"Logout should be running after succefully login");
			}
			Object[] logoutParameters = new Object[] {};
			HashMap<?, ?> response = (HashMap<?, ?>) client.execute(
					WPAPI_LOGOUT, logoutParameters);
			
			return parseXmlRpcResponse(response);
			
		} catch (XmlRpcException e) {
			writeToDebugLog("XmlRpcException an occured during logout to belmemex phone", e); //$NON-NLS-1$

			return new CPInteractionResult(CPInteractionResult.LOGOUT_FAILED, e.getMessage());
		} catch (Throwable t) {
			writeToDebugLog("Throws an exception during logout to belmemex phone", t); //$NON-NLS-1$

			return new CPInteractionResult(CPInteractionResult.XML_RPC_THROWABLE, t.getMessage());
		} finally {
			// Runs on every path, including the early return, so after any logout the next
			// operation in BelmemexPhoneService logs in again.
			isLogin = false;
		}
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.services.phone.IXMLRPCProvider#makeCall(java.lang.String)
	 */
	public CPInteractionResult makeCall(String destinationTelNumber) {
		try {
			// If client is null here, the NullPointerException reaches the Throwable branch, and
			// handleException reports it as XML_RPC_THROWABLE.
			Object[] makeCallParameters = new Object[] { new String(
					destinationTelNumber) };
			
			HashMap<?, ?> response = (HashMap<?, ?>) client.execute(
					WPAPI_MAKE_CALL, makeCallParameters);
			
			return parseXmlRpcResponse(response);
		} catch (XmlRpcException e) {
			return super.handleException(e, CPInteractionResult.CALL_FAILED);
		} catch (Throwable t) {
			return super.handleException(t, CPInteractionResult.CALL_FAILED);
		} 
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.services.phone.IXMLRPCProvider#makeConference(java.lang.String[])
	 */
	public CPInteractionResult makeConference(String[] destinationNumbers) {
		try {
			// The number array is passed as the parameter list itself, so each number becomes one
			// positional argument of the remote method.
			HashMap<?, ?> response = (HashMap<?, ?>) client.execute(
					WPAPI_CONFERENCE, destinationNumbers);
			return parseXmlRpcResponse(response);
		} catch (XmlRpcException e) {
			return super.handleException(e, CPInteractionResult.CONFERENCE_FAILED);
		} catch (Throwable t) {
			return super.handleException(t, CPInteractionResult.CONFERENCE_FAILED);
		}
	}

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.services.phone.IXMLRPCProvider#getBalance()
	 */
	public CPInteractionResult getBalance() {
		try {

			HashMap<?, ?> response = (HashMap<?, ?>) client.execute(
					WPAPI_BALANCE, new Object[] {});
			// Unlike parseXmlRpcResponse, this reads the code as a string and parses it; a missing
			// code yields FAILED, and "1" yields OK.
			String codeValue = (String) response.get("code"); //$NON-NLS-1$
			int responseCode = CPInteractionResult.FAILED;
			if (codeValue != null) {
				responseCode = Integer.parseInt(codeValue);
			}
			String reason = (String) response.get("reason"); //$NON-NLS-1$

			// The whole response map is attached so BelmemexPhoneService can read the currency
			// codes and balance fields.
			return new CPInteractionResult(responseCode, reason, (HashMap<String,String>)response);

		} catch (XmlRpcException e) {
			// A non-numeric code or a cast failure is caught below and reported as XML_RPC_THROWABLE.
			return super.handleException(e, CPInteractionResult.BALANCE_FAILED);
		} catch (Throwable t) {
			return super.handleException(t, CPInteractionResult.BALANCE_FAILED);
		}
	}

	/**
	 * Reads response code and reason into a <code>CPInteractionResult</code>
	 * 
	 * @param response
	 *            HashMap which contains parsed XML-RPC response
	 * @return CPInteraction instance with code and reason fields readed from
	 *         response
	 */
	private CPInteractionResult parseXmlRpcResponse(HashMap<?, ?> response) {
		// A null map yields code 100, which counts as a failure.
		if (response == null) {
			return new CPInteractionResult(100,"Nullable response");
		}

		// A response without a "code" entry counts as success; for example {"reason":"x"} gives OK
		// with reason "x", while {"code":5} gives code 5 with reason "".
		int responseCode = CPInteractionResult.OK;

		Object codeValue = response.get("code"); //$NON-NLS-1$
		
		if (codeValue != null) {
			try {
				responseCode = (Integer) codeValue;
			} catch (NumberFormatException nfe) {
				// noop
			}
		}

		String reason = "";
		Object reasonValue = response.get("reason"); //$NON-NLS-1$

		if (reasonValue != null) {
			try {
				reason = (String) reasonValue;
			} catch (ClassCastException e) {
				// noop
			}
		}
		return new CPInteractionResult(responseCode, reason);
	}

}
