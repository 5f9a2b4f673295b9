package com.belmemex.p2ptl.security;

import jxta.security.impl.hash.MD5Hash;

/**
 * Utility class for providing some commonly needed methods.
 */
public final class SecurityUtils {

    private   static final int     BITS_IN_BYTE  = 8;
    private   static final int     BYTES_IN_LONG = 8;

    private SecurityUtils(){

    }

    /**
     * Do a message digest of the input parameter.
     * 
     * @param     buf input byte array
     * @return    (byte array) MD5 hash
     */
    public static byte[] md5Hash(byte[] buf) {
        MD5Hash digest = new MD5Hash();
        byte[] bits = new byte[digest.getDigestLength()];
        digest.doFinal(buf, 0, buf.length, bits, 0);
        return bits;
    }

    /**
     * Convenience for md5Hash() plus byte array -> long conversion.  
     * 
     * @param     buf input byte array
     * @return    (long) MD5 hash
     */
    public static long longHash(byte[] buf) {
    	return convert(md5Hash(buf));
    }

    /**
     * Convert a byte array to long data type. <br>
     * We use little endian.<br>
     * The byte array must hold at least 8 bytes.<br>
     * Bytes after 7th byte index are ignored.
     * 
     * @param     data (byte array)
     * @return    (long) little endian long value
     */
    public static long convert(byte[] data) {
    	final int 		Ls = BYTES_IN_LONG;
    	final int 		FF = 0xFF;
		long 			val = 0;

		/* convert top byte first */
		for (int p = Ls-1; p >= 0; p--) {
			long     bv = data[p];

			/* if value is negative truncate top bits (because of sign) */
			if (bv < 0)
				bv ^= ~FF;

			val ^= bv;

			/* shift only if more digits to do */
			if (p > 0)
				val <<= BITS_IN_BYTE;
		}

		return val;
	}

    /**
     * Convert long to a byte array.
     *
     * @param     data (long)
     * @return    (byte array) little endian byte array
     */
    public static byte[] convert(final long data) {
        byte[] bytes = new byte[BYTES_IN_LONG];
        long  value = data;
        for(int i=0; i<BYTES_IN_LONG; i++){
            bytes[i] = (byte) value;
            value    = value >>> BITS_IN_BYTE;
        }//end of for().
        return bytes;
    }

    /**
     * Convert byte to a literal string.<br>
     * Not optimized.
     *
     * @param b
     * @param sb
     */
    private static void byte2hex(byte b, StringBuffer sb) {
        char[] hexChars = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        int high = ((b & 0xf0) >> 4);
        int low  = (b & 0x0f);
        sb.append(hexChars[high]);
        sb.append(hexChars[low]);
    }

    /**
     * Convert byte array to a hex string<br>
     * Not optimized.
     * 
     * @param bytes
     * @return hex string
     */
    public static String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            SecurityUtils.byte2hex(bytes[i], sb);
        }
        return sb.toString();
    }
}//end of the class.
