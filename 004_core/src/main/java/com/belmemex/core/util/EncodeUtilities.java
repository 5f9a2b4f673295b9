/*
 * Converts strings to and from MIME Base64 through one shared instance that the static methods
 * delegate to.
 */
package com.belmemex.core.util;

import java.util.Base64;

public class EncodeUtilities {
	private static final EncodeUtilities instance = new EncodeUtilities();
	
	
	public static String encode(String value) {
		return instance.encodeValue(value);
	}
	
	
	public static String decode(String value) {
		return instance.decodeValue(value);
	}
	
	
	public String encodeValue(String value) {
		Base64.Encoder encoder = Base64.getMimeEncoder();
		// Bytes come from the platform default charset, and the MIME encoder breaks the output
		// into lines of 76 characters.
		return encoder.encodeToString(value.getBytes());
	}
	
	
	public String decodeValue(String value) {
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] decodeBuffer = null;
		
		try {
			// Any failure, a null input included, becomes an IllegalStateException without its
			// cause.
			decodeBuffer = decoder.decode(value);
			return new String(decodeBuffer);
		}
		catch (Exception e) {
			throw new IllegalStateException("decoding was not possible!");
		}
	}
}
