/*
 * Forwards java.sql.Statement calls to a driver statement held in stmt and reports failures to the
 * CacheConnection in c, both of which are set by the constructor. Each forwarding method catches
 * only SQLException, calls c.setAbandon() and rethrows the same exception; unchecked exceptions
 * skip that step. CachePreparedStatement extends this class with the same object as stmt, so these
 * Statement-level methods also serve prepared statements. It overrides several methods that here
 * do not reach stmt.
 */
package com.belmemex.core.db.cachedriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

// Wraps a statement; any SQLException from the wrapped call marks the owning connection as abandoned before rethrowing.
public class CacheStatement implements Statement {
	/**
	 * The owning connection, shared with subclasses, which call setAbandon on it from their own
	 * forwarding methods.
	 */
	protected CacheConnection c;
	protected Statement stmt;

	/**
	 * Neither argument is checked. A null stmt fails with a NullPointerException on the first
	 * forwarded call, and because only SQLException is caught, setAbandon is not called in that
	 * case.
	 */
	public CacheStatement(CacheConnection connection, Statement stmt) {
		this.c = connection;
		this.stmt = stmt;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		try {
			return stmt.executeQuery(sql);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public int executeUpdate(String sql) throws SQLException {
		try {
			return stmt.executeUpdate(sql);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * A failure while closing also calls setAbandon, so cleanup errors reach the owning connection
	 * too.
	 */
	public void close() throws SQLException {
		try {
			stmt.close();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public int getMaxFieldSize() throws SQLException {
		try {
			return stmt.getMaxFieldSize();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setMaxFieldSize(int max) throws SQLException {
		try {
			stmt.setMaxFieldSize(max);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public int getMaxRows() throws SQLException {
		try {
			return stmt.getMaxRows();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * In JDBC, 0 means no row limit; setMaxRows(100) makes result sets from this statement stop
	 * after 100 rows.
	 */
	public void setMaxRows(int max) throws SQLException {
		try {
			stmt.setMaxRows(max);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			stmt.setEscapeProcessing(enable);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public int getQueryTimeout() throws SQLException {
		try {
			return stmt.getQueryTimeout();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * The value is in seconds, with 0 meaning no limit in JDBC; the wrapped driver enforces the
	 * timeout, not this wrapper.
	 */
	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			stmt.setQueryTimeout(seconds);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * JDBC allows cancel to be called from another thread while an execute is running; an
	 * SQLException from cancel itself also calls setAbandon.
	 */
	public void cancel() throws SQLException {
		try {
			stmt.cancel();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		try {
			return stmt.getWarnings();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void clearWarnings() throws SQLException {
		try {
			stmt.clearWarnings();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setCursorName(String name) throws SQLException {
		try {
			stmt.setCursorName(name);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * true means the first result is a ResultSet to fetch with getResultSet. false means an update
	 * count or no result, checked with getUpdateCount, which returns -1 when no results remain.
	 */
	public boolean execute(String sql) throws SQLException {
		try {
			return stmt.execute(sql);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public ResultSet getResultSet() throws SQLException {
		try {
			return stmt.getResultSet();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public int getUpdateCount() throws SQLException {
		try {
			return stmt.getUpdateCount();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Moves the wrapped statement to its next result and closes the current ResultSet, as JDBC
	 * defines for the no-argument form.
	 */
	public boolean getMoreResults() throws SQLException {
		try {
			return stmt.getMoreResults();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setFetchDirection(int direction) throws SQLException {
		throw new UnsupportedOperationException("Method setFetchDirection() not yet implemented.");
	}

	public int getFetchDirection() throws SQLException {
		throw new UnsupportedOperationException("Method getFetchDirection() not yet implemented.");
	}

	public void setFetchSize(int rows) throws SQLException {
		throw new UnsupportedOperationException("Method setFetchSize() not yet implemented.");
	}

	public int getFetchSize() throws SQLException {
		throw new UnsupportedOperationException("Method getFetchSize() not yet implemented.");
	}

	public int getResultSetConcurrency() throws SQLException {
		throw new UnsupportedOperationException("Method getResultSetConcurrency() not yet implemented.");
	}

	public int getResultSetType() throws SQLException {
		throw new UnsupportedOperationException("Method getResultSetType() not yet implemented.");
	}

	public void addBatch(String sql) throws SQLException {
		throw new UnsupportedOperationException("Method addBatch() not yet implemented.");
	}

	public void clearBatch() throws SQLException {
		throw new UnsupportedOperationException("Method clearBatch() not yet implemented.");
	}

	public int[] executeBatch() throws SQLException {
		throw new UnsupportedOperationException("Method executeBatch() not yet implemented.");
	}

	public Connection getConnection() throws SQLException {
		throw new UnsupportedOperationException("Method getConnection() not yet implemented.");
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		return false;
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return false;
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return false;
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		return 0;
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return 0;
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return 0;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return null;
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		return false;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return 0;
	}

	public boolean isClosed() throws java.sql.SQLException {
		try {
			return stmt.isClosed();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setPoolable(boolean poolable) throws java.sql.SQLException {
		try {
			stmt.setPoolable(poolable);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public boolean isPoolable() throws java.sql.SQLException {
		try {
			return stmt.isPoolable();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void closeOnCompletion() throws java.sql.SQLException {
		try {
			stmt.closeOnCompletion();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public boolean isCloseOnCompletion() throws java.sql.SQLException {
		try {
			return stmt.isCloseOnCompletion();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Unwrapping is answered by the wrapped statement alone. This wrapper's own class is never
	 * checked, only what stmt reports, and an SQLException here also calls setAbandon.
	 */
	public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
		try {
			return stmt.unwrap(iface);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Uses the same delegation as unwrap: it reports whether the wrapped statement implements or
	 * wraps iface, without checking this wrapper's own type.
	 */
	public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
		try {
			return stmt.isWrapperFor(iface);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}
}
