package jxta.security.impl.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for MD5Hash of the old JXTA security library (jxta.security.impl.hash), which is
 * not served anywhere. It is an MD5 digest over java.security.MessageDigest with only the
 * members the product calls: getDigestLength() and doFinal(in, off, len, out, outOff).
 */
public class MD5Hash {

	/** The MD5 digest doing the work. */
	private final MessageDigest digest;

	/**
	 * Creates an MD5 digest.
	 */
	public MD5Hash() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the digest length in bytes (16)
	 */
	public int getDigestLength() {
		return digest.getDigestLength();
	}

	/**
	 * Digests len bytes of in from inOff and writes the digest to out at outOff; the digest
	 * is reset afterwards.
	 *
	 * @return the number of bytes written to out
	 */
	public int doFinal(byte[] in, int inOff, int len, byte[] out, int outOff) {
		digest.update(in, inOff, len);
		byte[] hash = digest.digest();
		System.arraycopy(hash, 0, out, outOff, hash.length);
		return hash.length;
	}
}
