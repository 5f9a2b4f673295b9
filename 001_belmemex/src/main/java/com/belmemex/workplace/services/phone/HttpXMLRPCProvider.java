/*
 * Talks XML-RPC over HTTP POST. Each public operation fills a methodCall document from fixed
 * MessageFormat patterns, sends it through executeHttpRequest, and converts the reply into a
 * CPInteractionResult by matching it against a fixed methodResponse pattern. The inherited isLogin
 * flag is state shared across calls. While it is false, every request runs config, which rebuilds
 * the connection manager. login, makeCall and makeConference set the flag from their result, and
 * logout always clears it. getURI, writeToDebugLog and handleException come from the superclass.
 */
package com.belmemex.workplace.services.phone;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public class HttpXMLRPCProvider extends AbstractXMLRPCProvider {

	/**
	 * {0} takes the method name and {1} the already concatenated param elements, so an empty {1}
	 * gives an empty params element.
	 */
	private static final String GENERAL_REQUEST_PATTERN      = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>{0}</methodName><params>{1}</params></methodCall>";										
	private static final String REQUEST_ARGUMENT_PATTERN     = "<param><value><string>{0}</string></value></param>";	
	
	/**
	 * Matches one struct member. {2} captures everything after it, which lets parseBalance peel
	 * members off one at a time.
	 */
	private static final String RESPONSE_ARGUMENT_PATTERN  = "<member><name>{0}</name><value><string>{1}</string></value></member>{2}";
	/**
	 * {3} absorbs whatever precedes methodResponse, such as the XML declaration. {0} captures the
	 * members before the code member, {1} the code and {2} the reason. MessageFormat.parse needs
	 * the literal tags to match exactly, so a reply with whitespace between tags fails to parse.
	 */
	private static final String GENERAL_RESPONSRE_PATTERN = "{3}<methodResponse>" +
															"<params>" +
															"<param>" +
															"<value>" +
															"<struct>" +
															"{0}" +
															"<member><name>code</name><value><i4>{1}</i4></value></member>" + 
															"<member><name>reason</name><value><string>{2}</string></value></member>" +
															"</struct>" +
															"</value>" +
															"</param>" +
															"</params>" +
															"</methodResponse>";
	
	private MultiThreadedHttpConnectionManager manager;
	
	
	/**
	 * Milliseconds, used for connect, socket read and connection-manager waits. SimpleHttpProvider
	 * reuses it as its connect timeout.
	 */
	protected final static int ConnectionTimeout = 5000;
	
	/**
	 * Milliseconds slept between chunk reads in SimpleHttpProvider.readResponse.
	 */
	protected final static int Pause = 1000;
	
	private HttpConnectionManagerParams connectionParams;
	
	private HttpClientParams clientParams;
	
	/**
	 * Shared OK result with an empty reason. It is returned as-is by logout and used as the
	 * starting value in the call methods.
	 */
	private CPInteractionResult ok_result = new CPInteractionResult(CPInteractionResult.OK, "");
	
	private static HttpXMLRPCProvider instance = null; 
	
	/**
	 * Starts logged out, so the first request runs config before anything else.
	 */
	HttpXMLRPCProvider(){ isLogin = false; }
	
	/**
	 * Shuts down any previous manager before replacing it, so its pooled connections are released
	 * rather than left behind when the flag forces a rebuild.
	 */
	private void config()
	{
		connectionParams = new HttpConnectionManagerParams();
		connectionParams.setConnectionTimeout(ConnectionTimeout);
		connectionParams.setSoTimeout(ConnectionTimeout);
		
		clientParams = new HttpClientParams();
		clientParams.setConnectionManagerTimeout(ConnectionTimeout);
		
		if(manager != null)
			manager.shutdown();
		manager = new MultiThreadedHttpConnectionManager();
		manager.setParams(connectionParams);
	}
	
	public static HttpXMLRPCProvider getInstance() {
		if(instance == null)
			instance = new HttpXMLRPCProvider();
		return instance;
	}
	
	/* escapes XML markup characters in a request argument value */
	private static String escapeXml(String value) {
		// Null passes through, and MessageFormat then renders it as the text null inside the
		// param.
		if(value == null)
			return null;
		// The ampersand must be replaced first, otherwise the ampersands introduced by "&lt;" and
		// "&gt;" would be escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
@Override	
public CPInteractionResult getBalance(){
	writeToDebugLog("Get Balance");
	try {
		// The call takes no arguments. Parse failures are handled inside parseBalance, so only
		// transport errors reach the catch below.
		String request  = buildXMLRequest("wpapi_wp_api__getBalance", "");
		String response = executeHttpRequest(request);
		
		return parseBalance(response);		
	} 
	catch (IOException e) {
		writeToDebugLog("Error: XML RPC getBalance failed with ", e);
		return handleException(e, CPInteractionResult.BALANCE_FAILED);		
	}
}

/**
 * For example, a struct holding a member named credit with the string value 5, followed by the
 * code member with 0, gives {0} as that whole credit member. The loop then yields the key credit
 * and the value 5, with an empty remainder that ends it.
 */
private CPInteractionResult parseBalance(String response){
	writeToDebugLog("Parse Balance: " + response);
	CPInteractionResult res;
	MessageFormat format = new MessageFormat(GENERAL_RESPONSRE_PATTERN);
	try {
		Object[] responseObjects = format.parse(response);
		
		int code = Integer.parseInt(responseObjects[1].toString());
		String reason = responseObjects[2].toString();
		
		// Only an OK code produces the name-to-value map. Any other code returns just the code and
		// reason.
		if(code == CPInteractionResult.OK)
		{
			HashMap<String, String> balanceCollection = new HashMap<String, String>();
			
			String balance = responseObjects[0].toString();
			
			if ( balance != null && balance.length() > 0 )
			{
				MessageFormat parseFormat = new MessageFormat(RESPONSE_ARGUMENT_PATTERN);
				Object[] parsed;
				do {
					parsed = parseFormat.parse(balance);
					balanceCollection.put(parsed[0].toString(), parsed[1].toString());
					balance = parsed[2].toString();
				}while( balance != null && balance.length() > 0);
			}
			
			writeToDebugLog("Success: XML RPC get balance");
			res = new CPInteractionResult(code, reason , balanceCollection);
		}
		else
		{
			res = new CPInteractionResult(code, responseObjects[2].toString());
		}
	} catch (Throwable e) {
		res = handleException(e, CPInteractionResult.BALANCE_FAILED);
	}
	return res;
}
	
@Override
public CPInteractionResult login(String remoteAddress, String password) {	
	StringBuilder paramsStringBuilder = new StringBuilder();
	
	paramsStringBuilder.append(MessageFormat.format(REQUEST_ARGUMENT_PATTERN, "1.0.0.0"));
	paramsStringBuilder.append(MessageFormat.format(REQUEST_ARGUMENT_PATTERN, escapeXml(remoteAddress)));
	paramsStringBuilder.append(MessageFormat.format(REQUEST_ARGUMENT_PATTERN, escapeXml(password)));

	CPInteractionResult loginRes = ok_result;
	
	try {
		String request  = buildXMLRequest("wpapi_wp_api__login", paramsStringBuilder.toString());
		String response = executeHttpRequest(request);
		// A reply that cannot be parsed does not throw here; parseResponse returns a FAILED code,
		// which then sets isLogin to false.
		loginRes = parseResponse(response);
        isLogin = loginRes.isSuccessfull();
		
	} catch (IOException e) {
		e.printStackTrace();
		writeToDebugLog("Error: XML RPC login failed with " + e.getMessage());
		if(e.getCause() != null)
			writeToDebugLog("Error: XML RPC login failed with cause " + e.getCause().getMessage());
		// A transport failure returns LOGIN_FAILED without touching isLogin.
		return handleException(e, CPInteractionResult.LOGIN_FAILED);
	}
	writeToDebugLog("Success: XML RPC login");
	return loginRes;
}

private String buildXMLRequest(String methodName, String params)
{
	return MessageFormat.format(GENERAL_REQUEST_PATTERN, methodName, params);
}

@Override
public CPInteractionResult logout()
 {
	 writeToDebugLog("Execute XML RPC logout");
	 String request = buildXMLRequest("wpapi_wp_api__logout", "");
	 
	 // The reply body is not parsed, so any HTTP 200 counts as a successful logout.
	 CPInteractionResult logoutRes = null;
	 try {
		 executeHttpRequest(request);
		 logoutRes = ok_result;
	} catch (IOException e) {
		writeToDebugLog("Error: XML RPC logout failed with " + e);
		logoutRes = new CPInteractionResult(CPInteractionResult.LOGOUT_FAILED, e.getMessage());
	}
	 catch(Throwable throww)
	{
		writeToDebugLog("Throws an exception during logout to belmemex phone", throww);
		logoutRes = new CPInteractionResult(CPInteractionResult.XML_RPC_THROWABLE, throww.getMessage());
	}
	finally
	{
		// Runs on every path, so the next request always rebuilds the connection manager.
		isLogin = false;
	}
	 return logoutRes;
}

@Override
public CPInteractionResult makeCall(String number) {
	 writeToDebugLog("Execute XML RPC make call");
	 CPInteractionResult callRes = ok_result;
	 try {
		 String paramsStr = MessageFormat.format(REQUEST_ARGUMENT_PATTERN, escapeXml(number));
		 String request = buildXMLRequest("wpapi_wp_api__makeCall", paramsStr);
		 
		 String response = executeHttpRequest(request);
		 callRes = parseResponse(response);
         // isLogin follows the call result, so a non-OK call code also forces the next request to
         // run config.
         isLogin = callRes.isSuccessfull();
		} catch (IOException e) {
			writeToDebugLog("Error: XML RPC makeCall failed with ", e);
			return handleException(e, CPInteractionResult.CALL_FAILED);
		}
	 writeToDebugLog("Success: XML RPC makeCall");
	 return callRes;
}

@Override
public CPInteractionResult makeConference(String[] participants) {

	writeToDebugLog("Execute XML RPC make conference");
	StringBuilder paramsStringBuilder = new StringBuilder();
	
	// Only the first two entries are sent. An array shorter than two throws
	// ArrayIndexOutOfBoundsException before the try.
	paramsStringBuilder.append(MessageFormat.format(REQUEST_ARGUMENT_PATTERN, escapeXml(participants[0])));
	paramsStringBuilder.append(MessageFormat.format(REQUEST_ARGUMENT_PATTERN, escapeXml(participants[1])));
	
	CPInteractionResult confRes = ok_result;
	try {
		String request  = buildXMLRequest("wpapi_wp_api__makeConference", paramsStringBuilder.toString());
		String response = executeHttpRequest(request);
		confRes = parseResponse(response);
        isLogin = confRes.isSuccessfull();
	} catch (IOException e) {
		writeToDebugLog("Error: XML RPC makeConference failed with ", e);
        return handleException(e, CPInteractionResult.CONFERENCE_FAILED);
	}
	writeToDebugLog("Success: XML RPC makeConference");
	return confRes;
}

/**
 * Defaults to FAILED with an empty reason. On ParseException the code stays FAILED and the
 * parser's message becomes the reason. A matched reply with code 0 and reason ok yields exactly
 * those values.
 */
private CPInteractionResult parseResponse(String response)
{
	writeToDebugLog("Parse response: " + response);
	
	String reason = "";
	int code = CPInteractionResult.FAILED;
	
	MessageFormat format = new MessageFormat(GENERAL_RESPONSRE_PATTERN);
	try {
		Object[] objects = format.parse(response);
		if(objects.length >= 2)
		{
			code = Integer.parseInt(objects[1].toString());
			reason = objects[2].toString();
		}
	}
	catch (ParseException e) {
		writeToDebugLog("Parse response exception: ", e);
		reason = e.getMessage();
		e.printStackTrace();
	}
	
	return new CPInteractionResult(code, reason );
}
	
/**
 * Each call creates a new HttpClient over the shared manager and posts UTF-8 text/xml to getURI.
 * Only status 200 returns the body. Any other status throws IOException, which the callers turn
 * into a result through handleException.
 */
protected String executeHttpRequest(String requestXML) throws IOException {
	
	// XML Http comminucations always uses as default 5 secs for connection_timeout
	if(!isLogin)
		config();
	
	writeToDebugLog("Resquest: " + requestXML);
	
	HttpClient client = null;
	
	client = new HttpClient(clientParams, manager);
	writeToDebugLog("Created HttpClient");
	
	PostMethod post = new PostMethod(getURI());
	writeToDebugLog("Created PostMethod");
	
	StringRequestEntity requestEntity = new StringRequestEntity(requestXML, "text/xml", "UTF-8");
	writeToDebugLog("Created RequestEntity");
	
	post.setRequestEntity(requestEntity);	
	post.setRequestHeader("Content-type", "text/xml");
	post.setRequestHeader("Accept", "text/xml");
	// The length is taken from the entity, which measures the UTF-8 bytes rather than the
	// character count.
	post.setRequestHeader("Content-length", "" + requestEntity.getContentLength());
	
	writeToDebugLog("HTTP request is ready to send");
	try {
	int status = client.executeMethod(post);
	writeToDebugLog("Executed HTTP Resquest");
	
	if (status == HttpStatus.SC_OK) {
	    
		writeToDebugLog("Receive HTTP Response");
		String responseBody = post.getResponseBodyAsString();
		   
		writeToDebugLog("Response: "  + responseBody);
		post.releaseConnection();
		
		return responseBody;
	} 
	throw new IOException("Unexpected HTTP response code: " + status);
	} finally {
		// Hands the connection back to the manager on every path, including when executeMethod
		// throws.
		post.releaseConnection();
	}
}

/**
 * SimpleHttpProvider calls this on the trimmed text collected so far to decide when to stop
 * reading.
 */
protected boolean isResponseComplete(String response){
	return response.endsWith("</methodResponse>");
}






}
