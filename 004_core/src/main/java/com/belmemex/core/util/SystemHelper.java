/*
 * Reads os.name once, lowercased, and answers by prefix; a missing property gives "" and all four
 * checks false. isVista true implies isWin true.
 */
package com.belmemex.core.util;

/**
 * Tells which operating system the program runs on.
 */
public class SystemHelper {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWin() {
		return OS_NAME.startsWith("windows");
	}

	public static boolean isVista() {
		return OS_NAME.startsWith("windows vista");
	}

	public static boolean isLinux() {
		return OS_NAME.startsWith("linux");
	}

	public static boolean isMac() {
		return OS_NAME.startsWith("mac");
	}
}
