/*
 * Declares two boolean compile-time constants, TRACE and ASSERT, both true, which Logger inherits.
 */
package com.belmemex.icelog;

class LoggerConditions
{
	public static final boolean TRACE = true;
	public static final boolean ASSERT = true;
}
