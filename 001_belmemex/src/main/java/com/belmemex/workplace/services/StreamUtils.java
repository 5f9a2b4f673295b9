/*
 * Copies streams in 4 KB chunks. toBytes gathers the whole input into a byte array and closes the
 * input. toOutputStream writes into a stream the caller owns, leaves both streams open without
 * flushing, and logs the byte total.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	
	private static Log log = LogService.getLog(StreamUtils.class);

	public static byte[] toBytes(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
		int read = -1;
		byte[] buff = new byte[4096];
		try {
			while ((read = is.read(buff, 0, buff.length)) != -1) {
				os.write(buff, 0, read);
			}
		} finally {
			// The input is closed even when a read fails.
			is.close();
		}
		byte[] value = os.toByteArray();
		os.close();
		return value;
	}

	public static void toOutputStream(InputStream is, OutputStream os) throws IOException {
		int read = -1;
		int sumBytes = 0;
		byte[] buff = new byte[4096];
		while ((read = is.read(buff, 0, buff.length)) != -1) {
			os.write(buff, 0, read);
			sumBytes += read;
		}
		if(log.isDebugEnabled()) {
			log.debug("read bytes = " + sumBytes);			
		}
	}
}
