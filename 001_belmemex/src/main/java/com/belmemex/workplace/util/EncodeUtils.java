package com.belmemex.workplace.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Class EncodeUtils.
 */
public class EncodeUtils {

    /**
     * The Enum AlgorithmType.
     */
    public enum AlgorithmType {

        /** MD5 algorithm. */
        MD5("MD5"),
        /** SHA algorithm. */
        SHA("SHA");
        /** The algorithm type value. */
        private String value;

        /**
         * Instantiates a new algorithm type.
         * 
         * @param value
         *            the value
         */
        AlgorithmType(String value) {
            this.value = value;
        }

        /**
         * Gets the value.
         * 
         * @return the value
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * Encode <code>str</code> by <code>alg</code> algorithm.
     * 
     * @param text
     *            - the string for encoding.
     * @param alg
     *            - encoding algorithm type. See {@link EncodeUtils.AlgorithmType}.
     * @return the encoded <code>text</code> or <code>null</code> if error
     *         occured.
     */
    public static String encode(String text, AlgorithmType alg) {
        String retValue = null;
        MessageDigest md = null;
        try {
            // "SHA" is the standard provider name for SHA-1.
            md = MessageDigest.getInstance(alg.getValue());
            // getBytes uses the platform default charset, so the same text can give different
            // digests under different charsets.
            md.update(text.getBytes());
            byte[] encoded = md.digest();
            // The result is the raw digest bytes decoded as text, not a hex string. It is meant
            // for comparison, not display.
            retValue = new String(encoded);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Encode <code>str</code> by SHA algorithm.
     * 
     * @param text
     *            - the string for encoding.
     * @return the encoded <code>text</code> or <code>null</code> if error
     *         occurred.
     */
    public static String encode(String text) {
        return encode(text, AlgorithmType.SHA);
    }

    /**
     * Compares two encoded strings.
     * 
     * @param encoded1
     *            first encoded string.
     * @param encoded2
     *            second encoded string.
     * @return true, if strings are same, otherwise false.
     */
    public static boolean areEquals(String encoded1, String encoded2) {
        // Both arguments must be non-null. The comparison runs on the bytes the strings encode
        // back to.
        return MessageDigest.isEqual(encoded1.getBytes(), encoded2.getBytes());
    }
}
