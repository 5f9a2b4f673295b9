package com.belmemex.repository;

/**
 * Comparison operators a type allows in a condition query.
 *
 * @see TypeDescriptor#getConditions()
 */
public enum Condition {

	/**
	 * The value equals the given one.
	 */
	EQUAL,

	/**
	 * The value differs from the given one.
	 */
	NOT_EQUAL,

	/**
	 * The value matches the given pattern.
	 */
	LIKE
}
