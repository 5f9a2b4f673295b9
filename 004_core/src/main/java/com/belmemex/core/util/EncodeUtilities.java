package com.belmemex.core.util;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class EncodeUtilities {
	private static final EncodeUtilities instance = new EncodeUtilities();
	
	
	public static String encode(String value) {
		return instance.encodeValue(value);
	}
	
	
	public static String decode(String value) {
		return instance.decodeValue(value);
	}
	
	
	public String encodeValue(String value) {
		BASE64Encoder encoder = new BASE64Encoder();
		// Encode and decode both use the platform default charset, so text round-trips only where
		// that charset matches.
		return encoder.encode(value.getBytes());
	}
	
	
	public String decodeValue(String value) {
		BASE64Decoder encoder = new BASE64Decoder();
		byte[] decodeBuffer = (byte[]) null;
		
		try {
			decodeBuffer = encoder.decodeBuffer(value);
			String valut = new String(decodeBuffer);
			
			return valut;
		}
		catch (Exception e) {
			// Any decoding failure becomes an unchecked exception.
			throw new IllegalStateException("decoding was not possible!");
		}
	}
}
