package com.belmemex.p2prs.protocol;

import java.io.ByteArrayOutputStream;

/**
 * Base64 text form of binary data carried inside ';'-separated protocol fields. The encoded
 * text holds no line breaks and no ';'. Data encoded in several chunks is sent as the
 * concatenation of the chunks' padded encodings, so the decoder reads such concatenated
 * blocks too.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Encodes data as one line of Base64 text, padded with '='.
	 *
	 * @param data the bytes to encode
	 * @return the encoded text
	 */
	public static String encodeBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes Base64 text. The text may be the concatenation of several padded encodings; each
	 * one ends at its padding and is decoded in turn.
	 *
	 * @param text the encoded text
	 * @return the decoded bytes
	 * @throws IllegalArgumentException if the text is not Base64
	 */
	public static byte[] decodeBase64(String text) {
		java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() / 4 * 3);
		int start = 0;
		// a block ends with the quantum that holds its padding
		for (int i = 3; i < text.length(); i += 4) {
			if (text.charAt(i) == '=') {
				out.writeBytes(decoder.decode(text.substring(start, i + 1)));
				start = i + 1;
			}
		}
		if (start < text.length()) {
			out.writeBytes(decoder.decode(text.substring(start)));
		}
		return out.toByteArray();
	}
}
