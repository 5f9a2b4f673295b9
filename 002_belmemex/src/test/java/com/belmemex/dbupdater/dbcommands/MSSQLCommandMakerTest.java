/*
 * Checks the INSERT INTO ... SELECT that the SQL Server command maker builds to copy columns
 * between tables.
 */
package com.belmemex.dbupdater.dbcommands;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Statements of the SQL Server command maker.
 */
public class MSSQLCommandMakerTest {

	@Test
	public void insertIntoOfAClassTableListsTheColumnsWithoutALeadingComma() {
		DbColumn[] columns = { new DbColumn("a", null, 0, false), new DbColumn("b", null, 0, false) };
		// Two columns give plain "a, b" lists in both the INSERT and SELECT clauses.
		assertEquals("INSERT INTO t (a, b) \nSELECT a, b \nFROM s", new MSSQLCommandMaker().insertInto("s", "t", columns, false));
	}
}
