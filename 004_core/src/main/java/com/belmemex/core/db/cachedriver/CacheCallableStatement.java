/*
 * Wraps a JDBC CallableStatement so that each SQLException raised by a call it forwards first
 * triggers c.setAbandon() and is then rethrown unchanged. Index-based parameter access,
 * out-parameter registration, execution, and the JDBC 4 name-based stream, NClob, SQLXML, RowId
 * and typed getObject calls all go to cstmt inside the same try/catch shape. Most of the older
 * name-based getters and setters, URL access, generated keys, holdability and the auto-key execute
 * variants instead throw UnsupportedOperationException without touching cstmt or c. The usual JDBC
 * call order applies: register out parameters, execute, then read them and check wasNull.
 */
package com.belmemex.core.db.cachedriver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Wrapper for a CallableStatement that handles errors in the Cache Driver.
 */
public class CacheCallableStatement extends CachePreparedStatement implements CallableStatement {

  /**
   * Holds the same statement object the constructor passes to super, typed as CallableStatement so
   * registerOutParameter and the out-parameter getters can be called without a cast. Every
   * forwarding method in this class calls through this field.
   */
  protected CallableStatement cstmt;


  /**
   * Java requires the super call to come first, so the parent receives c and stmt before stmt is
   * stored in cstmt. This constructor does not check stmt for null. A null cstmt would surface as
   * a NullPointerException in the forwarded calls, and that exception skips setAbandon because
   * only SQLException is caught.
   */
  public CacheCallableStatement(CacheConnection c, CallableStatement stmt) {
    super(c, stmt);
    this.cstmt = stmt;
  }

  /**
   * Must be called for each OUT or INOUT parameter before the statement runs, for example
   * registerOutParameter(2, Types.INTEGER), then execute(), then getInt(2). A driver failure here,
   * such as an index beyond the call's parameter count, reaches the catch. The catch calls
   * c.setAbandon() and rethrows the very same exception object, so the caller keeps the driver's
   * message, SQLState and stack trace.
   */
  @Override
  public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
    try {
      cstmt.registerOutParameter(parameterIndex, sqlType);
    } catch (SQLException e) {
      // setAbandon runs before the rethrow, so c has already been told by the time any caller's
      // handler sees the exception. If setAbandon itself threw, that exception would replace e.
      c.setAbandon();
      throw e;
    }
  }

  /**
   * Same as the two-argument form, but scale gives the number of digits after the decimal point
   * for NUMERIC or DECIMAL out parameters. For example, scale 2 allows a value to come back as
   * 12.34.
   */
  @Override
  public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
    try {
      cstmt.registerOutParameter(parameterIndex, sqlType, scale);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * Only meaningful right after a getter has read an out parameter. It reports whether that last
   * value was SQL NULL, which primitive getters such as getInt or getBoolean hide by returning 0
   * or false.
   */
  @Override
  public boolean wasNull() throws SQLException {
    try {
      return cstmt.wasNull();
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public String getString(int parameterIndex) throws SQLException {
    try {
      return cstmt.getString(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public boolean getBoolean(int parameterIndex) throws SQLException {
    try {
      return cstmt.getBoolean(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public byte getByte(int parameterIndex) throws SQLException {
    try {
      return cstmt.getByte(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public short getShort(int parameterIndex) throws SQLException {
    try {
      return cstmt.getShort(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * For SQL NULL the driver returns 0 here, so callers that must tell NULL from zero call
   * wasNull() next. For example, getInt(2) returning 0 followed by wasNull() returning true means
   * the parameter was NULL.
   */
  @Override
  public int getInt(int parameterIndex) throws SQLException {
    try {
      return cstmt.getInt(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public long getLong(int parameterIndex) throws SQLException {
    try {
      return cstmt.getLong(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public float getFloat(int parameterIndex) throws SQLException {
    try {
      return cstmt.getFloat(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public double getDouble(int parameterIndex) throws SQLException {
    try {
      return cstmt.getDouble(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * This form is deprecated in the JDBC CallableStatement interface in favour of the one-argument
   * getBigDecimal below. Scale is passed through untouched, so any rounding is whatever the
   * wrapped driver does.
   */
  @Override
  public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
    try {
      return cstmt.getBigDecimal(parameterIndex, scale);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public byte[] getBytes(int parameterIndex) throws SQLException {
    try {
      return cstmt.getBytes(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public Date getDate(int parameterIndex) throws SQLException {
    try {
      return cstmt.getDate(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public java.sql.Time getTime(int parameterIndex) throws SQLException {
    try {
      return cstmt.getTime(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public Timestamp getTimestamp(int parameterIndex) throws SQLException {
    try {
      return cstmt.getTimestamp(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * Returns the driver's default Java mapping for the registered SQL type. The concrete class
   * therefore depends on both the wrapped driver and the sqlType given to registerOutParameter.
   */
  @Override
  public Object getObject(int parameterIndex) throws SQLException {
    try {
      return cstmt.getObject(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
    try {
      return cstmt.getBigDecimal(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * The raw Map of SQL type names to Java classes goes straight to the driver; this method neither
   * copies nor checks it.
   */
  @Override
  public Object getObject(int parameterIndex, Map map) throws SQLException {
    try {
      return cstmt.getObject(parameterIndex, map);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public Ref getRef(int parameterIndex) throws SQLException {
    try {
      return cstmt.getRef(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public Blob getBlob(int parameterIndex) throws SQLException {
    try {
      return cstmt.getBlob(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public Clob getClob(int parameterIndex) throws SQLException {
    try {
      return cstmt.getClob(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public Array getArray(int parameterIndex) throws SQLException {
    try {
      return cstmt.getArray(parameterIndex);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * The Calendar tells the driver which time zone to use when building the Date; cal is passed
   * through exactly as given. The Time and Timestamp overloads below follow the same rule.
   */
  @Override
  public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
    try {
      return cstmt.getDate(parameterIndex, cal);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public java.sql.Time getTime(int parameterIndex, Calendar cal) throws SQLException {
    try {
      return cstmt.getTime(parameterIndex, cal);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
    try {
      return cstmt.getTimestamp(parameterIndex, cal);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * This form is for user-defined or REF out parameters, where typeName carries the SQL type name.
   * It keeps the same register-before-execute order as the other overloads.
   */
  @Override
  public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
    try {
      cstmt.registerOutParameter(parameterIndex, sqlType, typeName);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * Runs the prepared call through cstmt, so a database failure, such as an error raised inside
   * the procedure, triggers setAbandon before propagating. The ResultSet comes back as the
   * driver's own object; this class does not wrap it.
   */
  @Override
  public ResultSet executeQuery() throws SQLException {
    try {
      return cstmt.executeQuery();
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * Input parameters are set by position counted from 1, as in JDBC. On a call such as {call p(?,
   * ?)}, index 1 binds the first question mark and index 2 the second.
   */
  @Override
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    try {
      cstmt.setBigDecimal(parameterIndex, x);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public void setString(int parameterIndex, String x) throws SQLException {
    try {
      cstmt.setString(parameterIndex, x);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
    try {
      cstmt.setObject(parameterIndex, x, targetSqlType, scale);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    try {
      cstmt.setObject(parameterIndex, x, targetSqlType);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * With no target type, the driver infers the SQL type from x's Java class. The overloads above
   * let the caller force targetSqlType, and the four-argument one also a scale.
   */
  @Override
  public void setObject(int parameterIndex, Object x) throws SQLException {
    try {
      cstmt.setObject(parameterIndex, x);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * i is the same 1-based position as parameterIndex in the other setters; the setBlob, setClob
   * and setArray methods below use it the same way.
   */
  @Override
  public void setRef(int i, Ref x) throws SQLException {
    try {
      cstmt.setRef(i, x);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public void setBlob(int i, Blob x) throws SQLException {
    try {
      cstmt.setBlob(i, x);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public void setClob(int i, Clob x) throws SQLException {
    try {
      cstmt.setClob(i, x);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public void setArray(int i, Array x) throws SQLException {
    try {
      cstmt.setArray(i, x);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * Describes the columns of the ResultSet the call would return. A driver may return null when
   * this cannot be known before execution, and that null is passed back as is.
   */
  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    try {
      return cstmt.getMetaData();
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    try {
      cstmt.setDate(parameterIndex, x, cal);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws SQLException {
    try {
      cstmt.setTime(parameterIndex, x, cal);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    try {
      cstmt.setTimestamp(parameterIndex, x, cal);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * Used for user-defined and REF parameters, where typeName names the SQL type of the NULL being
   * bound.
   */
  @Override
  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    try {
      cstmt.setNull(parameterIndex, sqlType, typeName);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * The SQL-string forms are forwarded to cstmt even on a prepared call. Whatever the driver does
   * with them, including throwing SQLException, goes through the same setAbandon path.
   */
  @Override
  public ResultSet executeQuery(String sql) throws SQLException {
    try {
      return cstmt.executeQuery(sql);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public int executeUpdate(String sql) throws SQLException {
    try {
      return cstmt.executeUpdate(sql);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * Returns the head of the driver's warning chain, or null when there are no warnings. A failure
   * to read it, for example on a closed statement, still triggers setAbandon.
   */
  @Override
  public SQLWarning getWarnings() throws SQLException {
    try {
      return cstmt.getWarnings();
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public void setCursorName(String name) throws SQLException {
    try {
      cstmt.setCursorName(name);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public boolean execute(String sql) throws SQLException {
    try {
      return cstmt.execute(sql);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * The ResultSet is returned as the driver's own object. Errors raised later while iterating or
   * closing it happen outside this class and do not pass through setAbandon.
   */
  @Override
  public ResultSet getResultSet() throws SQLException {
    try {
      return cstmt.getResultSet();
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  @Override
  public void addBatch(String sql) throws SQLException {
    try {
      cstmt.addBatch(sql);
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * Returns cstmt's own answer rather than c, so callers receive whatever connection object the
   * wrapped statement reports.
   */
  @Override
  public java.sql.Connection getConnection() throws SQLException {
    try {
      return cstmt.getConnection();
    } catch (SQLException e) {
      c.setAbandon();
      throw e;
    }
  }

  /**
   * From here on, the named-parameter forms throw UnsupportedOperationException, an unchecked
   * exception. They never reach cstmt, skip setAbandon, and are not caught by callers that only
   * catch SQLException. Callers must use the index-based overloads above instead.
   */
  @Override
  public Array getArray(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getArray() not yet implemented.");
  }

  @Override
  public BigDecimal getBigDecimal(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getBigDecimal() not yet implemented.");
  }

  @Override
  public Blob getBlob(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getBlob() not yet implemented.");
  }

  @Override
  public boolean getBoolean(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getBoolean() not yet implemented.");
  }

  @Override
  public byte getByte(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getByte() not yet implemented.");
  }

  @Override
  public byte[] getBytes(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getBytes() not yet implemented.");
  }

  @Override
  public Clob getClob(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getClob() not yet implemented.");
  }

  @Override
  public java.sql.Date getDate(String parameterName, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method getDate() not yet implemented.");
  }

  @Override
  public java.sql.Date getDate(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getDate() not yet implemented.");
  }

  @Override
  public double getDouble(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getDouble() not yet implemented.");
  }

  @Override
  public float getFloat(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getFloat() not yet implemented.");
  }

  @Override
  public int getInt(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getInt() not yet implemented.");
  }

  @Override
  public long getLong(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getLong() not yet implemented.");
  }

  @Override
  public Object getObject(String parameterName, Map map) throws SQLException {
    throw new UnsupportedOperationException("Method getObject() not yet implemented.");
  }

  @Override
  public Object getObject(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getObject() not yet implemented.");
  }

  @Override
  public Ref getRef(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getRef() not yet implemented.");
  }

  @Override
  public short getShort(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getShort() not yet implemented.");
  }

  @Override
  public String getString(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getString() not yet implemented.");
  }

  @Override
  public java.sql.Time getTime(String parameterName, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method getTime() not yet implemented.");
  }

  @Override
  public java.sql.Time getTime(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getTime() not yet implemented.");
  }

  @Override
  public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method getTimestamp() not yet implemented.");
  }

  @Override
  public Timestamp getTimestamp(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getTimestamp() not yet implemented.");
  }

  /**
   * Unlike the other index-based getters, this one is refused as well. setURL(int, URL) further
   * down is refused the same way.
   */
  @Override
  public URL getURL(int parameterIndex) throws SQLException {
    throw new UnsupportedOperationException("Method getURL() not yet implemented.");
  }

  @Override
  public URL getURL(String parameterName) throws SQLException {
    throw new UnsupportedOperationException("Method getURL() not yet implemented.");
  }

  /**
   * Named registration is refused, so out parameters must be registered by position. The named
   * getters above also throw, so a named round trip is not possible through these overloads.
   */
  @Override
  public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
    throw new UnsupportedOperationException("Method registerOutParameter() not yet implemented.");
  }

  @Override
  public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
    throw new UnsupportedOperationException("Method registerOutParameter() not yet implemented.");
  }

  @Override
  public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
    throw new UnsupportedOperationException("Method registerOutParameter() not yet implemented.");
  }

  /**
   * The int-length overload throws, while the long-length and no-length overloads further down
   * forward to cstmt. Java picks the overload from the static type of the length argument: passing
   * the int literal 10 lands here and fails, while 10L selects the forwarding one.
   */
  @Override
  public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
    throw new UnsupportedOperationException("Method setAsciiStream() not yet implemented.");
  }

  @Override
  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
    throw new UnsupportedOperationException("Method setBigDecimal() not yet implemented.");
  }

  /**
   * This follows the same split as setAsciiStream: an int length lands here and throws, while a
   * long length goes to the forwarding overload below.
   */
  @Override
  public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
    throw new UnsupportedOperationException("Method setBinaryStream() not yet implemented.");
  }

  @Override
  public void setBoolean(String parameterName, boolean x) throws SQLException {
    throw new UnsupportedOperationException("Method setBoolean() not yet implemented.");
  }

  @Override
  public void setByte(String parameterName, byte x) throws SQLException {
    throw new UnsupportedOperationException("Method setByte() not yet implemented.");
  }

  @Override
  public void setBytes(String parameterName, byte[] x) throws SQLException {
    throw new UnsupportedOperationException("Method setBytes() not yet implemented.");
  }

  /**
   * An int length selects this refusing overload; a long length or no length at all reaches the
   * setCharacterStream overloads that forward to cstmt.
   */
  @Override
  public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
    throw new UnsupportedOperationException("Method setCharacterStream() not yet implemented.");
  }

  @Override
  public void setDate(String parameterName, java.sql.Date x, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method setDate() not yet implemented.");
  }

  @Override
  public void setDate(String parameterName, java.sql.Date x) throws SQLException {
    throw new UnsupportedOperationException("Method setDate() not yet implemented.");
  }

  @Override
  public void setDouble(String parameterName, double x) throws SQLException {
    throw new UnsupportedOperationException("Method setDouble() not yet implemented.");
  }

  @Override
  public void setFloat(String parameterName, float x) throws SQLException {
    throw new UnsupportedOperationException("Method setFloat() not yet implemented.");
  }

  @Override
  public void setInt(String parameterName, int x) throws SQLException {
    throw new UnsupportedOperationException("Method setInt() not yet implemented.");
  }

  @Override
  public void setLong(String parameterName, long x) throws SQLException {
    throw new UnsupportedOperationException("Method setLong() not yet implemented.");
  }

  @Override
  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
    throw new UnsupportedOperationException("Method setNull() not yet implemented.");
  }

  @Override
  public void setNull(String parameterName, int sqlType) throws SQLException {
    throw new UnsupportedOperationException("Method setNull() not yet implemented.");
  }

  @Override
  public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
    throw new UnsupportedOperationException("Method setObject() not yet implemented.");
  }

  @Override
  public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
    throw new UnsupportedOperationException("Method setObject() not yet implemented.");
  }

  @Override
  public void setObject(String parameterName, Object x) throws SQLException {
    throw new UnsupportedOperationException("Method setObject() not yet implemented.");
  }

  @Override
  public void setShort(String parameterName, short x) throws SQLException {
    throw new UnsupportedOperationException("Method setShort() not yet implemented.");
  }

  /**
   * Named string binding throws here, but setNString(String, String) further down forwards by
   * name.
   */
  @Override
  public void setString(String parameterName, String x) throws SQLException {
    throw new UnsupportedOperationException("Method setString() not yet implemented.");
  }

  @Override
  public void setTime(String parameterName, java.sql.Time x, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method setTime() not yet implemented.");
  }

  @Override
  public void setTime(String parameterName, java.sql.Time x) throws SQLException {
    throw new UnsupportedOperationException("Method setTime() not yet implemented.");
  }

  @Override
  public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Method setTimestamp() not yet implemented.");
  }

  @Override
  public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
    throw new UnsupportedOperationException("Method setTimestamp() not yet implemented.");
  }

  @Override
  public void setURL(String parameterName, URL val) throws SQLException {
    throw new UnsupportedOperationException("Method setURL() not yet implemented.");
  }

  /**
   * URL values are refused by position as well as by name, so neither setURL overload in this
   * class binds one.
   */
  @Override
  public void setURL(int i, java.net.URL x) throws SQLException {
    throw new UnsupportedOperationException("Method setURL() not yet implemented.");
  }

  @Override
  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    throw new UnsupportedOperationException("Method execute() not yet implemented.");
  }

  @Override
  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    throw new UnsupportedOperationException("Method execute() not yet implemented.");
  }

  @Override
  public boolean execute(String sql, String[] columnNames) throws SQLException {
    throw new UnsupportedOperationException("Method execute() not yet implemented.");
  }

  @Override
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    throw new UnsupportedOperationException("Method executeUpdate() not yet implemented.");
  }

  @Override
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    throw new UnsupportedOperationException("Method executeUpdate() not yet implemented.");
  }

  @Override
  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    throw new UnsupportedOperationException("Method executeUpdate() not yet implemented.");
  }

  @Override
  public ResultSet getGeneratedKeys() throws SQLException {
    throw new UnsupportedOperationException("Method getGeneratedKeys() not yet implemented.");
  }

  @Override
  public boolean getMoreResults(int current) throws SQLException {
    throw new UnsupportedOperationException("Method getMoreResults() not yet implemented.");
  }

  @Override
  public int getResultSetHoldability() throws SQLException {
    throw new UnsupportedOperationException("Method getResultSetHoldability() not yet implemented.");
  }

	/**
	 * This is the JDBC 4.1 typed read: the driver converts the out parameter to type, for example
	 * getObject(2, Long.class) returns a Long. A conversion the driver rejects surfaces as
	 * SQLException and goes through setAbandon like the other forwarded calls.
	 */
	public <T> T getObject(int parameterIndex, Class<T> type) throws java.sql.SQLException {
		try {
			return cstmt.getObject(parameterIndex, type);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Unlike the older named getters above, this named form is forwarded to cstmt rather than
	 * refused. Named access therefore works here as far as the wrapped driver supports it.
	 */
	public <T> T getObject(String parameterName, Class<T> type) throws java.sql.SQLException {
		try {
			return cstmt.getObject(parameterName, type);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Java selects this overload when length has static type long. It and the no-length form below
	 * forward to cstmt, unlike the int-length overload above, which throws.
	 */
	public void setAsciiStream(String parameterName, java.io.InputStream x, long length) throws java.sql.SQLException {
		try {
			cstmt.setAsciiStream(parameterName, x, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Without a length, the driver reads x as needed until end of stream. The caller must not
	 * close x before the driver has consumed it.
	 */
	public void setAsciiStream(String parameterName, java.io.InputStream x) throws java.sql.SQLException {
		try {
			cstmt.setAsciiStream(parameterName, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setBinaryStream(String parameterName, java.io.InputStream x) throws java.sql.SQLException {
		try {
			cstmt.setBinaryStream(parameterName, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * This is the forwarding long-length counterpart of the int-length setBinaryStream that
	 * throws. For example, passing 1024L reaches here, while 1024 goes to the refusing overload.
	 */
	public void setBinaryStream(String parameterName, java.io.InputStream x, long length) throws java.sql.SQLException {
		try {
			cstmt.setBinaryStream(parameterName, x, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setCharacterStream(String parameterName, java.io.Reader reader) throws java.sql.SQLException {
		try {
			cstmt.setCharacterStream(parameterName, reader);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * A long length reaches this forwarding overload; the int-length setCharacterStream above
	 * throws instead.
	 */
	public void setCharacterStream(String parameterName, java.io.Reader reader, long length) throws java.sql.SQLException {
		try {
			cstmt.setCharacterStream(parameterName, reader, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * RowId values are read by index or by name through cstmt, and the returned object is the
	 * driver's own.
	 */
	public java.sql.RowId getRowId(int parameterIndex) throws java.sql.SQLException {
		try {
			return cstmt.getRowId(parameterIndex);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public java.sql.RowId getRowId(String parameterName) throws java.sql.SQLException {
		try {
			return cstmt.getRowId(parameterName);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Named RowId binding forwards to cstmt, in contrast to the refused named scalar setters
	 * above.
	 */
	public void setRowId(String parameterName, java.sql.RowId x) throws java.sql.SQLException {
		try {
			cstmt.setRowId(parameterName, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * The N-prefixed setters bind national-character values. Like the other JDBC 4 named setters
	 * here, they forward by name even though setString(String, String) above throws.
	 */
	public void setNString(String parameterName, String value) throws java.sql.SQLException {
		try {
			cstmt.setNString(parameterName, value);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setNCharacterStream(String parameterName, java.io.Reader value) throws java.sql.SQLException {
		try {
			cstmt.setNCharacterStream(parameterName, value);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * The length counts characters read from value, and it is passed to the driver as a long.
	 */
	public void setNCharacterStream(String parameterName, java.io.Reader value, long length) throws java.sql.SQLException {
		try {
			cstmt.setNCharacterStream(parameterName, value, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Without a length, the driver reads the Reader as needed to build the NClob value; the
	 * overloads below take either an explicit long length or a ready NClob.
	 */
	public void setNClob(String parameterName, java.io.Reader reader) throws java.sql.SQLException {
		try {
			cstmt.setNClob(parameterName, reader);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setNClob(String parameterName, java.sql.NClob value) throws java.sql.SQLException {
		try {
			cstmt.setNClob(parameterName, value);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setNClob(String parameterName, java.io.Reader reader, long length) throws java.sql.SQLException {
		try {
			cstmt.setNClob(parameterName, reader, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Named Clob binding forwards to cstmt in all three overloads, unlike setString(String,
	 * String) and similar named scalar setters above.
	 */
	public void setClob(String parameterName, java.io.Reader reader) throws java.sql.SQLException {
		try {
			cstmt.setClob(parameterName, reader);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setClob(String parameterName, java.io.Reader reader, long length) throws java.sql.SQLException {
		try {
			cstmt.setClob(parameterName, reader, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setClob(String parameterName, java.sql.Clob x) throws java.sql.SQLException {
		try {
			cstmt.setClob(parameterName, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Named Blob binding forwards to cstmt whether it is given a stream, a stream with a long
	 * length, or a Blob object.
	 */
	public void setBlob(String parameterName, java.io.InputStream inputStream) throws java.sql.SQLException {
		try {
			cstmt.setBlob(parameterName, inputStream);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setBlob(String parameterName, java.io.InputStream inputStream, long length) throws java.sql.SQLException {
		try {
			cstmt.setBlob(parameterName, inputStream, length);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public void setBlob(String parameterName, java.sql.Blob x) throws java.sql.SQLException {
		try {
			cstmt.setBlob(parameterName, x);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * NClob out parameters can be read by name or by position. Both forms forward to cstmt and
	 * return the driver's object unchanged.
	 */
	public java.sql.NClob getNClob(String parameterName) throws java.sql.SQLException {
		try {
			return cstmt.getNClob(parameterName);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public java.sql.NClob getNClob(int parameterIndex) throws java.sql.SQLException {
		try {
			return cstmt.getNClob(parameterIndex);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * SQLXML objects are passed to and from the driver untouched. setAbandon covers only failures
	 * of these calls themselves, not later reads or writes on an SQLXML object.
	 */
	public void setSQLXML(String parameterName, java.sql.SQLXML xmlObject) throws java.sql.SQLException {
		try {
			cstmt.setSQLXML(parameterName, xmlObject);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public java.sql.SQLXML getSQLXML(String parameterName) throws java.sql.SQLException {
		try {
			return cstmt.getSQLXML(parameterName);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public java.sql.SQLXML getSQLXML(int parameterIndex) throws java.sql.SQLException {
		try {
			return cstmt.getSQLXML(parameterIndex);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Named and positional getNString both forward, so national-character out parameters can be
	 * read either way.
	 */
	public String getNString(String parameterName) throws java.sql.SQLException {
		try {
			return cstmt.getNString(parameterName);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public String getNString(int parameterIndex) throws java.sql.SQLException {
		try {
			return cstmt.getNString(parameterIndex);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * The returned Reader is the driver's own. Reading from it raises IOException outside this
	 * class, and such errors never call setAbandon.
	 */
	public java.io.Reader getNCharacterStream(int parameterIndex) throws java.sql.SQLException {
		try {
			return cstmt.getNCharacterStream(parameterIndex);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	public java.io.Reader getNCharacterStream(String parameterName) throws java.sql.SQLException {
		try {
			return cstmt.getNCharacterStream(parameterName);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * Named character-stream reads forward to cstmt, unlike the named scalar getters above, which
	 * throw.
	 */
	public java.io.Reader getCharacterStream(String parameterName) throws java.sql.SQLException {
		try {
			return cstmt.getCharacterStream(parameterName);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}

	/**
	 * This is the positional counterpart of the method above, forwarding in the same try/catch
	 * shape so a failure triggers setAbandon before the rethrow.
	 */
	public java.io.Reader getCharacterStream(int parameterIndex) throws java.sql.SQLException {
		try {
			return cstmt.getCharacterStream(parameterIndex);
		} catch (SQLException e) {
			c.setAbandon();
			throw e;
		}
	}
}
