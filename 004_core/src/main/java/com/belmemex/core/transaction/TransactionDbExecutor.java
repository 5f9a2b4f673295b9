/*
 * Database access contract a TransactionHandler uses inside a running transaction. It covers plain
 * and prepared statements, selects, updates, inserts, deletes and stored procedure or function
 * calls, plus debug text for those calls. Every data method may fail with SQLException, which the
 * service logs and wraps.
 */
package com.belmemex.core.transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Executor handed to a TransactionHandler. TransactionServiceBelmemex gets it from the provider's
 * TransactionManager after begin, and passes it unchanged to doTransaction.
 */
public interface TransactionDbExecutor {

	public void execute(String aSql) throws SQLException;

	public PreparedStatement prepareStatement(String insertStatement)
			throws SQLException;

	public int executeUpdate(PreparedStatement aInsertStatement)
			throws SQLException;

	public ResultSet executeQuery(PreparedStatement aTdbInstanceSelectStmt)
			throws SQLException;

	/**
	 * Same as the single-argument select, but with a fetch-size hint for the returned rows.
	 */
	public ResultSet executeSelect(String aSql, int aFetchSize)
			throws SQLException;

	public ResultSet executeSelect(String aSql) throws SQLException;

	public int executeUpdate(String aSql) throws SQLException;

	public int executeInsert(String anSql) throws SQLException;

	public int executeDelete(String anSql) throws SQLException;

	/**
	 * Also declares IllegalArgumentException, so callers of the two call methods may see either
	 * exception type.
	 */
	public int callProcedure(String aStatement, Object[] aValues,
			int[] aSqlTypes) throws SQLException, IllegalArgumentException;

	public Object callFunction(String aStatement, String aObjectCategory,
			Object[] aValues, int[] aSqlTypes, int aSqlReturnType)
			throws SQLException, IllegalArgumentException;

	public void closeResultSet(ResultSet anResultSet);

	/**
	 * Builds log text only and touches no database state.
	 */
	public String getCallResultDebugMessage(String aStatement, Object aResult);

	public String getCallDebugMessage(String aStatement, Object[] aValues,
			int[] aSqlTypes);

	public String getSourceName();
}
