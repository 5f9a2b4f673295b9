/*
 * Picks a display unit for a byte count and formats the count in it.
 */
package com.belmemex.workplace.util;

public enum Size {
	Bytes("B", 1, 0), Kilobytes("KB", 1024, 1), Megabytes("MB", 1024*1024, 2), Gigabytes("GB", 1024*1024*1024, 3);
	private String type;
	private int numberOfBytes;
	private int formatPrecision;
	
	Size(String type, int bytesCount, int formatPrecision) {
		this.type = type;
		this.numberOfBytes = bytesCount;
		this.formatPrecision = formatPrecision;
	}
	
	/**
	 * Divides by 1024 before each check, so 500 stays Bytes and 1500 (1.46) becomes Kilobytes.
	 * Counts of 1024 GB or more fall back to Bytes.
	 */
	public static Size valueOf(long bytesCount) {
		double value = bytesCount / 1024.0;
		for (Size size : Size.values()) {
			if (value < 1) {
				return size;
			}
			value /= 1024;
		}
		return Bytes;
	}
	
	public String format(long bytesCount) {
		double value = (double) bytesCount / numberOfBytes;
		// For example, 1536 in Kilobytes gives "1.5 KB".
		return String.format("%1$." + formatPrecision + "f " + type, value);
	}
}
