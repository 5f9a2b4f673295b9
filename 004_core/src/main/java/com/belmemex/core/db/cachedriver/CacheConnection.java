/*
 * Wraps one pooled JDBC connection handed out by CacheDriver and forwards each call to it, setting
 * an abandon flag whenever a forwarded call throws. A successful commit or rollback clears that
 * flag again. Statements created here wrap the delegate's statements and keep this wrapper as
 * their owner. Close drops the reference to the physical connection and gives it back to
 * CacheDriver under the pool key: it is discarded if the flag is set or the connection is already
 * closed, and otherwise it is pooled for reuse.
 */
package com.belmemex.core.db.cachedriver;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;

public class CacheConnection implements Connection
{
	private static Log	log	= LogService.getLog (CacheConnection.class);
	/**
	 * Pool key under which CacheDriver keeps the stack this connection came from; close passes it
	 * back so the connection reaches the same pool.
	 */
	private String	_key;
	/**
	 * Physical connection. Close sets it to null, so after close only isClosed and close itself
	 * are usable on this wrapper.
	 */
	private Connection	_con;
	/**
	 * True once a forwarded call has thrown. Close reads it to choose between discarding the
	 * physical connection and pooling it.
	 */
	private boolean	_abandon;
	/**
	 * Every wrapper starts unflagged, so a physical connection taken again from the pool carries
	 * no state from the wrapper that used it before.
	 */
	CacheConnection (String key, Connection con)
	{
		_key = key;
		_con = con;
		_abandon = false;
	}
	public void setAbandon()
	{
		_abandon = true;
	}
	public void removeAbandon()
	{
		_abandon = false;
	}
	public boolean getAbandon()
	{
		return _abandon;
	}
	// java.sql.Connecton interface methods
	public Statement createStatement() throws SQLException
	{
		try
		{
			// The returned statement holds this wrapper, not the physical connection, as its
			// owner.
			return new CacheStatement (this, _con.createStatement());
		}
		catch (SQLException e)
		{
			// Each forwarding method follows this pattern: flag the physical connection as
			// suspect, then rethrow unchanged. Close will then discard the connection instead of
			// returning it to the pool.
			setAbandon();
			throw e;
		}
	}

	/**
	 * Create statement with holdability information.
	 */

	public Statement createStatement (int rstype, int rsconcur, int holdType) throws SQLException
	{
		return null;
	}

	public PreparedStatement prepareStatement (String sql) throws SQLException
	{
		try
		{
			return new CachePreparedStatement (this, _con.prepareStatement (sql));
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public CallableStatement prepareCall (String sql) throws SQLException
	{
		try
		{
			return new CacheCallableStatement (this, _con.prepareCall (sql));
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public String nativeSQL (String sql) throws SQLException
	{
		try
		{
			return _con.nativeSQL (sql);
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public void setAutoCommit (boolean flag) throws SQLException
	{
		try
		{
   			_con.setAutoCommit (flag);
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public boolean getAutoCommit() throws SQLException
	{
		try
		{
			return _con.getAutoCommit();
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public void commit() throws SQLException
	{
		try
		{
			_con.commit();
			// A successful commit shows the connection still works, so an earlier failure no
			// longer forces it out of the pool. Example: prepareStatement fails on bad SQL and
			// sets the flag, then commit succeeds and clears it, and close returns the connection
			// for reuse.
			if (getAbandon())
				removeAbandon();
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public void rollback() throws SQLException
	{
		try
		{
			// Same reasoning as commit: a rollback that works clears a flag set by an earlier
			// failed call.
			_con.rollback();
			if (getAbandon())
				removeAbandon();
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public void close() throws SQLException
	{
		// The field is cleared before anything else. A second close then finds null and only sets
		// the flag, so one physical connection is never handed to the driver twice.
		Connection con = this._con;
		this._con = null;
		if (con == null)
		{
			setAbandon();
			return;
		}
		// Starts as true so that, if isClosed itself throws, the connection counts as dead. The
		// catch also sets the flag, so the abandon path is taken either way.
		boolean closed = true;
		try
		{
			closed = con.isClosed();
		}
		catch (SQLException e)
		{
			log.error ("close(): " + e.getMessage(), e);
			setAbandon();
		}
		// A flagged or closed connection goes to abandonConnection, which lowers the pool's count
		// and closes it. Any other connection goes to returnConnection, which pushes it back on
		// the pool's stack for the next caller.
		if (getAbandon() || closed == true)
			CacheDriver.abandonConnection (_key, con);
		else
			CacheDriver.returnConnection (_key, con);
	}

	public boolean isClosed() throws SQLException
	{
		// After close this answers true without touching a physical connection.
		if (_con == null)
			return true;
		try
		{
			return _con.isClosed();
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
	try
	{
			return _con.getMetaData();
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public void setReadOnly (boolean readOnly) throws SQLException
	{
		try
		{
			_con.setReadOnly (readOnly);
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public boolean isReadOnly() throws SQLException
	{
		try
		{
			return _con.isReadOnly();
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public void setCatalog (String catalog) throws SQLException
	{
		try
		{
			_con.setCatalog (catalog);
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public String getCatalog() throws SQLException
	{
		try
		{
			return _con.getCatalog();
		}
		catch (SQLException e)
		{
			setAbandon();

			throw e;
		}
	}

	public void setTransactionIsolation (int level) throws SQLException
	{
		try
		{
			_con.setTransactionIsolation (level);
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public int getTransactionIsolation() throws SQLException
	{
		try
		{
			return _con.getTransactionIsolation();
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public SQLWarning getWarnings() throws SQLException
	{
		try
		{
			return _con.getWarnings();
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public void clearWarnings() throws SQLException
	{
		try
		{
			_con.clearWarnings();
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public Statement createStatement (int resultSetType, int resultSetConcurrency) throws SQLException
	{
		try
		{
			return new CacheStatement (this, _con.createStatement (resultSetType, resultSetConcurrency));
		}
		catch (SQLException e)
		{
			setAbandon();
			throw e;
		}
	}

	public PreparedStatement prepareStatement (String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		throw new UnsupportedOperationException ("Method prepareStatement() not yet implemented.");
	}

	public java.sql.CallableStatement prepareCall (String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		throw new UnsupportedOperationException ("Method prepareCall() not yet implemented.");
	}

	public java.util.Map getTypeMap() throws SQLException
	{
		throw new UnsupportedOperationException ("Method getTypeMap() not yet implemented.");
	}

	public void setTypeMap (java.util.Map map) throws SQLException
	{
		throw new UnsupportedOperationException ("Method setTypeMap() not yet implemented.");
	}

	public int getHoldability() throws SQLException
	{
		return 0;
	}

	public CallableStatement prepareCall (String sql, int rstype, int rsconcur, int holdType) throws SQLException
	{
		return null;
	}

	public PreparedStatement prepareStatement (String sql, int rstype, int rsconcur, int holdType) throws SQLException
	{
		return null;
	}

	/**
	 * Prepare Statement with Auto-generated Keys.
	 */
	public PreparedStatement prepareStatement (String sql, int autoGeneratedKeys) throws SQLException
	{
		return null;
	}

	/**
	 * Prepare Statement with Auto-generated Keys.
	 */
	public PreparedStatement prepareStatement (String sql, int[] columnIndexes) throws SQLException
	{
		return null;
	}

	/**
	 * Prepare Statement with Auto-generated Keys.
	 */
	public PreparedStatement prepareStatement (String sql, String[] columnNames) throws SQLException
	{
		return null;
	}

	public void releaseSavepoint (Savepoint savepoint) throws SQLException
	{
	}

	public void rollback (Savepoint savepoint) throws SQLException
	{
	}

	public Savepoint setSavepoint() throws SQLException
	{
		return null;
	}

	public Savepoint setSavepoint (String savepointName) throws SQLException
	{
		return null;
	}

	public void setHoldability (int holdability) throws SQLException
	{
	}

	public boolean isValid(int timeout) throws java.sql.SQLException {
		try {
			return _con.isValid(timeout);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void abort(java.util.concurrent.Executor executor) throws java.sql.SQLException {
		try {
			_con.abort(executor);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public java.sql.Clob createClob() throws java.sql.SQLException {
		try {
			return _con.createClob();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public java.sql.Blob createBlob() throws java.sql.SQLException {
		try {
			return _con.createBlob();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public java.sql.NClob createNClob() throws java.sql.SQLException {
		try {
			return _con.createNClob();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
		try {
			return _con.createSQLXML();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	/**
	 * The signature only allows SQLClientInfoException, so this override and the next catch that
	 * type. The flag is set in the same way.
	 */
	public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
		try {
			_con.setClientInfo(properties);
		} catch (java.sql.SQLClientInfoException e) {
			setAbandon();
			throw e;
		}
	}

	public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
		try {
			_con.setClientInfo(name, value);
		} catch (java.sql.SQLClientInfoException e) {
			setAbandon();
			throw e;
		}
	}

	public java.util.Properties getClientInfo() throws java.sql.SQLException {
		try {
			return _con.getClientInfo();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public String getClientInfo(String name) throws java.sql.SQLException {
		try {
			return _con.getClientInfo(name);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public java.sql.Array createArrayOf(String typeName, Object[] elements) throws java.sql.SQLException {
		try {
			return _con.createArrayOf(typeName, elements);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public java.sql.Struct createStruct(String typeName, Object[] attributes) throws java.sql.SQLException {
		try {
			return _con.createStruct(typeName, attributes);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void setSchema(String schema) throws java.sql.SQLException {
		try {
			_con.setSchema(schema);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public String getSchema() throws java.sql.SQLException {
		try {
			return _con.getSchema();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws java.sql.SQLException {
		try {
			_con.setNetworkTimeout(executor, milliseconds);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public int getNetworkTimeout() throws java.sql.SQLException {
		try {
			return _con.getNetworkTimeout();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	/**
	 * The object returned here comes straight from the physical connection, so calls made on it
	 * bypass this wrapper and its abandon tracking.
	 */
	public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
		try {
			return _con.unwrap(iface);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
		try {
			return _con.isWrapperFor(iface);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}
}
