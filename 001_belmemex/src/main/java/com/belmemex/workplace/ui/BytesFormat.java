/*
 * Formats a byte count as text, printing raw bytes up to 1024 and rounded-up kilobytes above that.
 */
package com.belmemex.workplace.ui;

public class BytesFormat {
	
	private final static String BYTES = "B"; //$NON-NLS-1$
	private final static String KBYTES = "KB"; //$NON-NLS-1$
	
	public BytesFormat() {
	}

	public static String format(long bytes, int precision) {
		StringBuffer result = new StringBuffer();
		double kbytes;
		long kbytesM;
		double modifier = Math.pow(10,precision);
		
		// Strictly greater, so exactly 1024 stays as "1024 B"; zero and negative counts also take
		// the bytes branch.
		if (bytes > 1024) {
			if (precision == 0) {
				// Calculate kbytes
				kbytesM = (long)Math.ceil(bytes/1024.0);
				
				result.append(String.valueOf(kbytesM));
			}
			else {
				// With precision 1 and 1500 bytes: ceil(14.648) gives 15, divided by 10 gives 1.5,
				// and the ceil when appending prints "2 KB".
				kbytesM = (long)Math.ceil(bytes/1024.0*modifier);
				kbytes = (double)kbytesM/modifier;
				
				result.append(String.valueOf((long)Math.ceil(kbytes)));
			}
			result.append(' ');
			result.append(KBYTES);
		}
		else {
			result.append(String.valueOf(bytes));
			result.append(' ');
			result.append(BYTES);
		}
	
		return result.toString();
	}
	
	/**
	 * Uses a precision of one decimal place.
	 */
	public static String format(long bytes) {
		return format(bytes, 1);
	}
	
}
