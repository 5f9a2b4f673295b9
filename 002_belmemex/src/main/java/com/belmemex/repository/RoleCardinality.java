package com.belmemex.repository;

/**
 * Cardinality of a relation role. The values 0 and 1 stand for "one" (at most one object on
 * this side), 2 and 3 for "many".
 *
 * @see RoleDescriptor#setCardinality(int)
 */
public class RoleCardinality {

	/**
	 * The smallest valid cardinality number.
	 */
	private static final int MIN_CARDINALITY = 0;

	/**
	 * The largest valid cardinality number.
	 */
	private static final int MAX_CARDINALITY = 3;

	/**
	 * Tells whether the number is a valid role cardinality (0..3).
	 * @param cardinality The cardinality number.
	 * @return true when valid.
	 */
	public static boolean isCorrectCardinalityNumber(int cardinality) {
		return cardinality >= MIN_CARDINALITY && cardinality <= MAX_CARDINALITY;
	}
}
