/*
 * A dynamic proxy stands in for the JDBC connection: prepareCall stores the SQL and throws, so
 * callFunction fails before any statement runs and the test reads the text it built.
 */
package com.belmemex.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

/**
 * The call statement DbTransaction builds, read from a connection that only records it.
 */
public class DbTransactionTest {

	@Test
	public void callFunctionListsTheLeftArgumentAndTheParametersInOneCall() throws Exception {
		final String[] sql = new String[1];
		Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Connection.class }, (proxy, method, args) -> {
					if (method.getName().equals("prepareCall")) {
						sql[0] = (String) args[0];
						throw new SQLException("recorded");
					}
					// getAutoCommit answers false, every other call null.
					return method.getName().equals("getAutoCommit") ? Boolean.FALSE : null;
				});
		DbTransaction transaction = DbTransaction.getInstance("test");
		Field field = DbTransaction.class.getDeclaredField("fConnection");
		field.setAccessible(true);
		// fConnection is private, so reflection puts the proxy into the transaction named "test".
		field.set(transaction, connection);
		try {
			transaction.callFunction("f", "x", new Object[] { "a", "b" }, new int[] { Types.VARCHAR, Types.VARCHAR }, Types.INTEGER);
			fail();
		} catch (SQLException expected) {
		}
		// The left argument "x" is written into the text, each of the two parameters becomes a
		// "?", and the result takes the "?" before ":=".
		assertEquals("{ CALL ? := f(x,?,?)}", sql[0]);
	}
}
