/*
 * Maps vendor SQL error codes to two constraint-violation categories. TransactionServiceBelmemex
 * uses them to log such failures as warnings instead of errors. Oracle and Derby codes are matched
 * side by side.
 */
package com.belmemex.core.transaction;

public class TransactionDbCodes {

	public static final int ORACLE_UNIQUE_CONSTRAINED_VIOLATION = 1; // unique
																		// index
																		// violated
	public static final int ORACLE_INTEGRITY_CONSTRAINED_VIOLATION = 2292; // Integrity
																			// constraint
																			// violated
																			// -
																			// child
																			// record
																			// found
	public static final int DERBY_CANNOT_BE_NULL = 23502;
	public static final int DERBY_FOREIGN_CONSTRAINED_VIOLATION = 23503;
	public static final int DERBY_UNIQUE_CONSTRAINED_VIOLATION = 23505;

	/**
	 * True for Oracle code 1 or Derby 23505; any other code, including 0, gives false.
	 */
	public static final boolean isUniqueConstrainedValidation(int aErrorCode) {
		if (aErrorCode == ORACLE_UNIQUE_CONSTRAINED_VIOLATION
				|| aErrorCode == DERBY_UNIQUE_CONSTRAINED_VIOLATION) {
			return true;
		}
		return false;
	}

	/**
	 * True for Oracle code 2292 or Derby 23503; every other code gives false.
	 */
	public static final boolean isIntegryConstrainedValidation(int aErrorCode) {
		if (aErrorCode == ORACLE_INTEGRITY_CONSTRAINED_VIOLATION
				|| aErrorCode == DERBY_FOREIGN_CONSTRAINED_VIOLATION) {
			return true;
		}
		return false;
	}

}
