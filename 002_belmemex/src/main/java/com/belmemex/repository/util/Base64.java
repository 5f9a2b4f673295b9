package com.belmemex.repository.util;

/**
 * Converts between byte arrays and Base64 text (standard alphabet, padded, no line breaks).
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Encodes the bytes as Base64 text.
	 * @param bytes The bytes to encode.
	 * @return The Base64 text.
	 */
	public static String byteArrayToBase64(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Decodes Base64 text.
	 * @param text The Base64 text.
	 * @return The decoded bytes.
	 * @throws IllegalArgumentException if the text is not valid Base64.
	 */
	public static byte[] base64ToByteArray(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
