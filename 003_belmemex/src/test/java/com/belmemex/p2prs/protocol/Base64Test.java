/*
 * Checks the Base64 codec on text built as MessagingProtocol builds it: encoded chunks written one
 * after another, some ending in padding, must decode to the joined bytes, and the text must hold
 * no line breaks or semicolons. A character outside the alphabet must raise
 * IllegalArgumentException.
 */
package com.belmemex.p2prs.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.Test;

public class Base64Test {

	/**
	 * A seeded Random makes each array repeatable, which lets the no-delimiter test compare
	 * against a second call.
	 */
	private static byte[] bytes(int n, long seed) {
		byte[] data = new byte[n];
		new Random(seed).nextBytes(data);
		return data;
	}

	@Test
	public void concatenatedPaddedBlocksDecodeToTheConcatenatedData() {
		// MessagingProtocol encodes a file in 512-byte chunks; 512 % 3 != 0, so every chunk but
		// an exact one ends with padding inside the text
		byte[] first = bytes(512, 1);
		byte[] second = bytes(512, 2);
		byte[] last = bytes(100, 3);
		String text = Base64.encodeBase64(first) + Base64.encodeBase64(second) + Base64.encodeBase64(last);

		byte[] all = new byte[first.length + second.length + last.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		System.arraycopy(last, 0, all, first.length + second.length, last.length);
		assertArrayEquals(all, Base64.decodeBase64(text));
	}

	@Test
	public void blocksWithAndWithoutPaddingMix() {
		// 510 bytes is a multiple of 3 and encodes without padding; a 1-byte block encodes as two
		// characters and two padding marks.
		byte[] exact = bytes(510, 4);
		byte[] padded = bytes(1, 5);
		String text = Base64.encodeBase64(padded) + Base64.encodeBase64(exact) + Base64.encodeBase64(padded);
		byte[] decoded = Base64.decodeBase64(text);
		assertEquals(512, decoded.length);
		assertEquals(padded[0], decoded[0]);
		assertEquals(padded[0], decoded[511]);
	}

	@Test
	public void encodedTextHasNoLineBreakAndNoFieldDelimiter() {
		String text = Base64.encodeBase64(bytes(4096, 6));
		assertFalse(text.contains("\n"));
		assertFalse(text.contains("\r"));
		assertFalse(text.contains(";"));
		assertArrayEquals(bytes(4096, 6), Base64.decodeBase64(text));
	}

	@Test(expected = IllegalArgumentException.class)
	public void textThatIsNotBase64IsRejected() {
		Base64.decodeBase64("ab;c");
	}
}
