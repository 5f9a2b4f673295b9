package com.belmemex.repository.util;

/**
 * Generator of unique identifiers in the 32-character hex form used for class, attribute and
 * object ids.
 */
public final class UUID {

	private UUID() {
	}

	/**
	 * Generates a new random identifier.
	 * @return 32 lowercase hex characters, without dashes.
	 */
	public static String generateUUIDHex() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
