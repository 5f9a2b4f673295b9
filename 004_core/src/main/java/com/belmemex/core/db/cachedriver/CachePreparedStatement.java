/*
 * Wraps a PreparedStatement so it can be handed out in place of the driver's own, forwarding
 * parameter binding, execution and metadata calls to the wrapped object. Each forwarding method
 * runs its call in a try block that catches only SQLException, calls setAbandon on the
 * CacheConnection inherited from CacheStatement, and rethrows the same exception. Unchecked
 * exceptions therefore pass through without touching the connection. The wrapped statement is held
 * twice, as stmt in the base class and as pstmt here, so inherited Statement-level calls such as
 * close or getWarnings reach the same object that receives the bindings. Some methods return fixed
 * values or throw UnsupportedOperationException without reaching the wrapped statement.
 */
package com.belmemex.core.db.cachedriver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class CachePreparedStatement extends CacheStatement implements PreparedStatement {
	/**
	 * Same reference as the inherited stmt, typed as PreparedStatement so the parameter setters
	 * and no-argument execute methods can be called without a cast.
	 */
	protected PreparedStatement pstmt;

	/**
	 * Callers pass the CacheConnection that owns pstmt; setAbandon is called on it whenever a
	 * forwarded call here fails.
	 */
	public CachePreparedStatement(CacheConnection connection, PreparedStatement pstmt) {
		// Passing pstmt up makes the base class's Statement methods act on this same statement, so
		// closing through the inherited close also closes the prepared statement.
		super(connection, pstmt);
		this.pstmt = pstmt;
	}

	/**
	 * Runs the SQL given when pstmt was prepared, with whatever parameters are bound at that
	 * moment. The ResultSet is returned exactly as the wrapped statement produced it, so errors
	 * while reading its rows do not pass through this class.
	 */
	public ResultSet executeQuery() throws SQLException {
		try {
			return pstmt.executeQuery();
		} catch (SQLException e) {
			// setAbandon runs before the rethrow, so the connection has already been told by the
			// time the caller's catch block sees the exception; the original exception object is
			// rethrown unchanged.
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Returns the row count the wrapped statement reports, for example 3 after an UPDATE that
	 * changed three rows, or 0 for statements that return nothing.
	 */
	public int executeUpdate() throws SQLException {
		try {
			return pstmt.executeUpdate();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return null;
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		try {
			pstmt.setNull(parameterIndex, sqlType);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		try {
			pstmt.setBoolean(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		try {
			pstmt.setByte(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		try {
			pstmt.setShort(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Parameter indexes are 1-based as in JDBC: for "WHERE a = ? AND b = ?", setInt(2, 5) binds 5
	 * to the placeholder for b. If the wrapped statement rejects an index with an SQLException,
	 * setAbandon is called as well.
	 */
	public void setInt(int parameterIndex, int x) throws SQLException {
		try {
			pstmt.setInt(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		try {
			pstmt.setLong(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		try {
			pstmt.setFloat(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		try {
			pstmt.setDouble(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setBigDecimal(int parameterIndex, BigDecimal decimal) throws SQLException {
		try {
			pstmt.setBigDecimal(parameterIndex, decimal);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		try {
			pstmt.setString(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		try {
			pstmt.setBytes(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setDate(int parameterIndex, Date date) throws SQLException {
		try {
			pstmt.setDate(parameterIndex, date);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setTime(int parameterIndex, Time time) throws SQLException {
		try {
			pstmt.setTime(parameterIndex, time);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp timestamp) throws SQLException {
		try {
			pstmt.setTimestamp(parameterIndex, timestamp);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * length is a byte count for the stream; this int overload and the long overload further down
	 * both forward to pstmt.
	 */
	public void setAsciiStream(int parameterIndex, InputStream stream, int length) throws SQLException {
		try {
			pstmt.setAsciiStream(parameterIndex, stream, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setUnicodeStream(int parameterIndex, InputStream stream, int length) throws SQLException {
		try {
			pstmt.setUnicodeStream(parameterIndex, stream, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream stream, int length) throws SQLException {
		try {
			pstmt.setBinaryStream(parameterIndex, stream, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * In JDBC, bindings persist across executions of a prepared statement, so this is the call
	 * that drops them. A failure here is handled like any other and calls setAbandon.
	 */
	public void clearParameters() throws SQLException {
		try {
			pstmt.clearParameters();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * scaleOrLength follows JDBC. For DECIMAL or NUMERIC targets it is the number of digits after
	 * the decimal point, for example 2 for a value to be stored as 12.35; for stream or reader
	 * values it is the length. It is passed through unchanged.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		try {
			pstmt.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		try {
			pstmt.setObject(parameterIndex, x, targetSqlType);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * With no target type, the wrapped driver picks the SQL type from the Java class of x.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		try {
			pstmt.setObject(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Returns true when the first result is a ResultSet, read with the inherited getResultSet.
	 * Returns false when it is an update count or nothing, read with the inherited getUpdateCount.
	 */
	public boolean execute() throws SQLException {
		try {
			return pstmt.execute();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void addBatch() throws SQLException {
		throw new UnsupportedOperationException("Method addBatch() not yet implemented.");
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		throw new UnsupportedOperationException("Method setCharacterStream() not yet implemented.");
	}

	public void setRef(int parameterIndex, Ref ref) throws SQLException {
		throw new UnsupportedOperationException("Method setRef() not yet implemented.");
	}

	public void setBlob(int parameterIndex, Blob blob) throws SQLException {
		throw new UnsupportedOperationException("Method setBlob() not yet implemented.");
	}

	public void setClob(int parameterIndex, Clob clob) throws SQLException {
		throw new UnsupportedOperationException("Method setClob() not yet implemented.");
	}

	public void setArray(int parameterIndex, Array array) throws SQLException {
		throw new UnsupportedOperationException("Method setArray() not yet implemented.");
	}

	/**
	 * Describes the columns of the result the prepared SQL would return, as reported by the
	 * wrapped statement; JDBC allows null when that is not known before execution.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		try {
			return pstmt.getMetaData();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setDate(int parameterIndex, Date date, Calendar calendar) throws SQLException {
		throw new UnsupportedOperationException("Method setDate() not yet implemented.");
	}

	public void setTime(int parameterIndex, Time time, Calendar calendar) throws SQLException {
		throw new UnsupportedOperationException("Method setTime() not yet implemented.");
	}

	public void setTimestamp(int parameterIndex, Timestamp timestamp, Calendar calendar) throws SQLException {
		throw new UnsupportedOperationException("Method setTimestamp() not yet implemented.");
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		throw new UnsupportedOperationException("Method setNull() not yet implemented.");
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		throw new UnsupportedOperationException("Method setFetchDirection() not yet implemented.");
	}

	/**
	 * Overrides the base version, which throws UnsupportedOperationException, so reading the fetch
	 * direction of a prepared statement reaches the wrapped statement.
	 */
	@Override
	public int getFetchDirection() throws SQLException {
		try {
			return pstmt.getFetchDirection();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		throw new UnsupportedOperationException("Method setFetchSize() not yet implemented.");
	}

	/**
	 * Like getFetchDirection, this getter forwards to pstmt, while the setFetchSize above throws
	 * UnsupportedOperationException.
	 */
	@Override
	public int getFetchSize() throws SQLException {
		try {
			return pstmt.getFetchSize();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Reports the concurrency mode the wrapped statement was created with, such as
	 * ResultSet.CONCUR_READ_ONLY.
	 */
	@Override
	public int getResultSetConcurrency() throws SQLException {
		try {
			return pstmt.getResultSetConcurrency();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Reports the scroll type the wrapped statement was created with, such as
	 * ResultSet.TYPE_FORWARD_ONLY.
	 */
	@Override
	public int getResultSetType() throws SQLException {
		try {
			return pstmt.getResultSetType();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		throw new UnsupportedOperationException("Method addBatch() not yet implemented.");
	}

	@Override
	public void clearBatch() throws SQLException {
		throw new UnsupportedOperationException("Method clearBatch() not yet implemented.");
	}

	@Override
	public int[] executeBatch() throws SQLException {
		try {
			return pstmt.executeBatch();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Returns the connection reported by the wrapped statement, not the CacheConnection held in c,
	 * so work done through the returned object does not pass through this wrapper layer.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		try {
			return pstmt.getConnection();
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	@Override
	public void setURL(int parameterIndex, URL url) throws SQLException {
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
	public boolean getMoreResults(int current) throws SQLException {
		return false;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return 0;
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return null;
	}

	/**
	 * Without a length, the wrapped driver reads the stream up to its end when it needs the value.
	 */
	public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws java.sql.SQLException {
		try {
			pstmt.setAsciiStream(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * The long length can describe streams larger than Integer.MAX_VALUE bytes, which the int
	 * overload cannot.
	 */
	public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws java.sql.SQLException {
		try {
			pstmt.setAsciiStream(parameterIndex, x, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws java.sql.SQLException {
		try {
			pstmt.setBinaryStream(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws java.sql.SQLException {
		try {
			pstmt.setBinaryStream(parameterIndex, x, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * This overload and the long-length one forward to pstmt, while the int-length overload above
	 * throws UnsupportedOperationException.
	 */
	public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException {
		try {
			pstmt.setCharacterStream(parameterIndex, reader);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
		try {
			pstmt.setCharacterStream(parameterIndex, reader, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Binds the bytes read from inputStream as a BLOB value; the long overload below also tells
	 * the driver how many bytes to expect.
	 */
	public void setBlob(int parameterIndex, java.io.InputStream inputStream) throws java.sql.SQLException {
		try {
			pstmt.setBlob(parameterIndex, inputStream);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setBlob(int parameterIndex, java.io.InputStream inputStream, long length) throws java.sql.SQLException {
		try {
			pstmt.setBlob(parameterIndex, inputStream, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setClob(int parameterIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
		try {
			pstmt.setClob(parameterIndex, reader, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setClob(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException {
		try {
			pstmt.setClob(parameterIndex, reader);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setRowId(int parameterIndex, java.sql.RowId x) throws java.sql.SQLException {
		try {
			pstmt.setRowId(parameterIndex, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Binds a value for a national character set column, which the driver may convert differently
	 * from setString.
	 */
	public void setNString(int parameterIndex, String value) throws java.sql.SQLException {
		try {
			pstmt.setNString(parameterIndex, value);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setNCharacterStream(int parameterIndex, java.io.Reader value) throws java.sql.SQLException {
		try {
			pstmt.setNCharacterStream(parameterIndex, value);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setNCharacterStream(int parameterIndex, java.io.Reader value, long length) throws java.sql.SQLException {
		try {
			pstmt.setNCharacterStream(parameterIndex, value, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setNClob(int parameterIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
		try {
			pstmt.setNClob(parameterIndex, reader, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setNClob(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException {
		try {
			pstmt.setNClob(parameterIndex, reader);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setNClob(int parameterIndex, java.sql.NClob value) throws java.sql.SQLException {
		try {
			pstmt.setNClob(parameterIndex, value);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * As with every setter here, a binding failure is reported to the owning connection through
	 * setAbandon before the caller receives the exception.
	 */
	public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws java.sql.SQLException {
		try {
			pstmt.setSQLXML(parameterIndex, xmlObject);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}
}
