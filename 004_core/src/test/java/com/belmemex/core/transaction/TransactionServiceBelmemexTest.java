/*
 * Creates table ITEMS once for the class, then checks that the service commits what a handler did
 * when it returns and rolls it back when it throws. Each execute call hands the handler a
 * TransactionDbExecutor for the named source, and the failing handler's exception reaches the
 * caller as a TransactionException.
 */
package com.belmemex.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.belmemex.core.registry.SystemRegistry;

/**
 * The transaction service of the registry on the replication source: an embedded Derby database
 * in a temporary folder.
 */
public class TransactionServiceBelmemexTest {

	private static TransactionService service;

	private static String source;

	@BeforeClass
	public static void createTable() throws Exception {
		// The source name is "replication." followed by a fresh temporary path, so each run points
		// at a database no earlier run used.
		source = "replication." + Files.createTempDirectory("core-trx").resolve("db");
		service = SystemRegistry.getTransactionService();
		service.execute(new HashMap(), new TransactionHandler() {
			public Object doTransaction(Map context, TransactionDbExecutor executor) throws Exception {
				executor.execute("CREATE TABLE ITEMS (NAME VARCHAR(20))");
				return null;
			}
		}, source);
	}

	/**
	 * Counts the rows in a transaction of its own; the int result comes back through execute as an
	 * Object and is cast to Integer.
	 */
	private int count() throws Exception {
		return (Integer) service.execute(new HashMap(), new TransactionHandler() {
			public Object doTransaction(Map context, TransactionDbExecutor executor) throws Exception {
				ResultSet rs = executor.executeSelect("SELECT COUNT(*) FROM ITEMS");
				rs.next();
				int n = rs.getInt(1);
				executor.closeResultSet(rs);
				return n;
			}
		}, source);
	}

	@Test
	public void commitsAWorkingHandlerAndRollsBackAFailingOne() throws Exception {
		int before = count();
		service.execute(new HashMap(), new TransactionHandler() {
			public Object doTransaction(Map context, TransactionDbExecutor executor) throws Exception {
				return executor.executeInsert("INSERT INTO ITEMS VALUES ('kept')");
			}
		}, source);
		assertEquals(before + 1, count());

		try {
			service.execute(new HashMap(), new TransactionHandler() {
				public Object doTransaction(Map context, TransactionDbExecutor executor) throws Exception {
					executor.executeInsert("INSERT INTO ITEMS VALUES ('lost')");
					throw new IllegalStateException("handler failed");
				}
			}, source);
			fail("the handler's failure was not passed on");
		} catch (TransactionException expected) {
		}
		// The 'lost' row was inserted before the throw, so an unchanged count shows it was rolled
		// back rather than committed.
		assertEquals(before + 1, count());
	}
}
