/*
 * Swaps the transport for a plain java.net HttpURLConnection while inheriting request building and
 * reply parsing. Because this override never calls config, the isLogin flag has no effect on it.
 * The reply is collected by polling available bytes until the text ends with the closing
 * methodResponse tag or the response timeout runs out.
 */
package com.belmemex.workplace.services.phone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class SimpleHttpProvider extends HttpXMLRPCProvider {
	
	/**
	 * Any failure, including timeouts and non-2xx responses raised by getInputStream, is rethrown
	 * as IOException, so the callers map it through handleException.
	 */
	protected String executeHttpRequest(String request) throws IOException{
		
		URL u = null;
        URLConnection uc = null;
        HttpURLConnection huc = null;
        OutputStreamWriter osw = null;
		
		try {
			
			writeToDebugLog("Create URL");
            u = new URL( getURI() );
            // Make a connection to the URL
            writeToDebugLog("Open connection");
            uc = u.openConnection();
            
            // HttpURLConnection makes HTTP requests
            writeToDebugLog("Configure connection");
            huc = ( HttpURLConnection ) uc;
            huc.setRequestMethod("POST");
            
            // Specialise the connection and write to the request
            uc.setDoInput( true );
            uc.setDoOutput( true );
            uc.setUseCaches( false );
            uc.setRequestProperty( "Content-type", "text/xml" );
			uc.setRequestProperty( "Accept", "text/xml" );
			// Counts UTF-8 bytes, matching the encoding of the writer below.
			uc.setRequestProperty("Content-Length", ""+ request.getBytes("UTF-8").length);
			uc.setConnectTimeout(ConnectionTimeout);

			
			uc.setReadTimeout(getResponseTimeOut());
            // An OutputStreamWriter feed the request to the I/O stream
            writeToDebugLog("Get output stream");
			osw = new OutputStreamWriter( uc.getOutputStream(), "UTF-8" );
			
			writeToDebugLog("Send request: " + request);
			osw.write(request);
	        // Finish by flushing and closing the I/O stream
	        osw.flush();
	        // Closing the output completes the request body before getInputStream sends it and
	        // waits for the reply.
	        osw.close();
	        writeToDebugLog("Close output stream");
	        writeToDebugLog("Get input stream");
	        return readResponse(uc.getInputStream());

		} catch (Exception e) {
			System.out.println("Exception cought:\n" + e.toString());
			throw new IOException("Unexpected HTTP response code: " + e);
		} 
	}
	
	/**
	 * Reads only when bytes are available and otherwise loops without sleeping. After each chunk
	 * it sleeps Pause milliseconds unless the end tag has arrived, so a 3000 ms timeout allows
	 * about three chunk reads.
	 */
	private String readResponse(InputStream responseStream) throws IOException{
		long timer = System.currentTimeMillis();
		StringBuilder collector = new StringBuilder();
		writeToDebugLog("Start read from input stream");
		
		int timeout = getResponseTimeOut();
		
		do {
			int available = responseStream.available();
			if(available > 0)
			{
				byte[] buffer = new byte[available];
				int read = responseStream.read(buffer);
				collector.append(new String(buffer, 0, Math.max(read, 0)));
				if ( isResponseComplete(collector.toString().trim()) ) break;
				/* wait before next try */
				try {
					Thread.sleep(Pause);
				} catch (InterruptedException e) {
					writeToDebugLog("Failed response reading : ", e);
					e.printStackTrace();
				}
			}
		} while ( (System.currentTimeMillis() - timer) < timeout);
		
		writeToDebugLog("Close input stream");
		// On timeout the partial text is still returned, and parsing it then yields a FAILED
		// result.
		responseStream.close();
		writeToDebugLog("Got Response: " + collector.toString());	
		return collector.toString();
	}

}
