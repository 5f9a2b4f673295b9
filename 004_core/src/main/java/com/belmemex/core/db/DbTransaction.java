/*
 * Wraps one JDBC connection for one named data source and counts nested transaction blocks on top
 * of it. A caller opens it, which borrows a connection from DbConnectionManager with auto-commit
 * on, then begins blocks that raise a depth counter, runs statements, and commits or rolls back.
 * Each write path (execute, insert, update, delete, procedure, function, prepared update) first
 * turns auto-commit off, and selects leave it alone. When the depth falls back to zero, commit or
 * rollback reaches the connection only if auto-commit is off. A list indexed by depth records how
 * each level was entered and left and its last SQL for getStatus, and close returns the connection
 * and resets the counter and list.
 */
package com.belmemex.core.db;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.log.Logger;
import com.belmemex.core.transaction.TransactionDbExecutor;
import com.belmemex.core.transaction.TransactionManager;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.core.util.PropertyCollection;
import com.belmemex.core.util.StringUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class DbTransaction implements TransactionManager, TransactionDbExecutor {
        
    /**
     * The logger for this class
     */
    private static Log log = LogService.getLog(DbTransaction.class);
    
    /**
     * The SQL logger for DbTransaction
     */
    public static Log SQL_LOGGER = Logger.getLogger("com.collonas.core.db.SQL");
    
    /**
     * The db transaction debug stacktrace property override of ClassPropertie
     */
    private static final String PROPERTY_DEBUG_STACKTRACE = "debug.stacktrace";
    
    /**
     * name of the DbSource to use to get a connection
     */
    private String fSourceName;
    
    /**
     * number of started transactions
     */
    private int fStartedTransactions;
    
    /**
     * when the connection was opened
     */
    private long fOpenMillis;
    
    /**
     * the used database connection
     */
    private Connection fConnection;
    
    /**
     * last DbTransactions
     */
    private Vector fDebugEventList;
        
    /**
     * if stacktrace debug logging for db transactions is enabled
     */
    private static Boolean sDebugStackTraceEnabled = null;
    
    /**
     * One record per depth level: up is the step that entered it (OPEN or BEGIN-TRANSACTION), down
     * the step that left it (CLOSE, COMMIT-TRANSACTION or ROLLBACK-TRANSACTION), sql the latest
     * statement run at that level, and stackTrace the caller's stack on entry when capture is
     * enabled.
     */
    class DebugEvent {
        String up;
        String down;
        String stackTrace;        
        String sql;
        public DebugEvent() {
            up = null;
            down = null;
            stackTrace = null;
            sql = null;
        }
    }
           
    /**
     * get an object for the current transaction-block
     */
    private DebugEvent getCurrentDebugEvent() {
        // Locks the list so the size check and the get see the same contents, and returns the slot
        // at the current depth or null.
        synchronized (fDebugEventList) {
            int myIndex = fStartedTransactions;
            int mySize = fDebugEventList.size();
            // The slot only exists once setDebugEventUp has run at this depth; before open the
            // list is empty, so null comes back and the sql/down setters skip recording.
            if (mySize > myIndex) {
                return (DebugEvent)fDebugEventList.get(myIndex);
            }
        }
        return null;
    }
    
    /**
     * Records entry into the current depth: grows the list with fresh events until the index
     * exists, or reuses the existing slot. For example open fills slot 0, two begins create slots
     * 1 and 2, and after one commit a further begin reuses slot 2. If the list grows by several
     * slots at once, only the last new one gets the up value.
     */
    private void setDebugEventUp(String aUp) {
        // create object
        int myIndex = fStartedTransactions;
        DebugEvent myReturn = null;
        while (fDebugEventList.size() <= myIndex) {
            myReturn = new DebugEvent();
            fDebugEventList.add(myReturn);
        }
        // The loop created nothing because this depth was used before, so the existing slot is
        // fetched.
        if (myReturn == null) {
            myReturn = getCurrentDebugEvent();
        }

        // write debug event up
        if (myReturn != null) {            
            myReturn.up = aUp;
            // Clearing down keeps a reused slot from showing the leave step of its earlier use.
            myReturn.down = null;
            if(isDebugStackTraceEnabled()) {
                StringWriter myStringWriter = new StringWriter();
                PrintWriter myPrintWriter = new PrintWriter(myStringWriter);
                // The exception is only a way to capture the current call stack as text; it is
                // never thrown.
                new Exception().printStackTrace(myPrintWriter);
                myPrintWriter.flush();
                myReturn.stackTrace = myStringWriter.toString();
            }
        }
    }
    
    /**
     * Overwrites the current level's sql, so only the latest statement per level is kept.
     */
    private void setDebugEventSql(String aSql) {
        DebugEvent myEvent = getCurrentDebugEvent();
        if (myEvent == null) {
            return;
        }
        myEvent.sql = aSql;
    }
    
    private void setDebugEventDown(String aDown) {       
        DebugEvent myEvent = getCurrentDebugEvent();
        if (myEvent == null) {
            return;
        }
        myEvent.down = aDown;
    }
    
    /**
     * Gets whether debug stacktrace logging for db transactions is enabled.
     *
     * @return DebugstacktraceEnabled.
     */
    private static boolean isDebugStackTraceEnabled() {
        // Lazily reads the flag once from the class properties of DbConnectionManager under
        // "db.transaction" and caches it; later property changes are not seen, and only getStatus
        // can change the cached value.
        if(sDebugStackTraceEnabled == null) {
            ClassProperties myProperties = ClassProperties.getClassProperties(DbConnectionManager.class, "db.transaction", true);
            java.lang.String myParam = myProperties.getProperty(PROPERTY_DEBUG_STACKTRACE);
            if(myParam != null) {
                sDebugStackTraceEnabled = new Boolean(true);
            }
            if(sDebugStackTraceEnabled == null) {
                sDebugStackTraceEnabled = new Boolean(false);
            }
        }
        return sDebugStackTraceEnabled.booleanValue();
    }
    
    /**
     * private constructor, accepts name of DbSource for required connections
     */
    private DbTransaction(String aSourceName) {
        super();
        fSourceName = aSourceName;
        fConnection = null;
        fDebugEventList = new Vector();
        fOpenMillis = -1;
        fStartedTransactions = 0;
    }

    /**
     * private constructor, diables default construction
     */
    private DbTransaction() {
        super();
        fConnection = null;
        fDebugEventList = new Vector();
        fSourceName = null;
        fOpenMillis = -1;
        fStartedTransactions = 0;
    }

    /**
     * static factory method, creates DbTransaction-objects for the default DbSource
     */
    public static DbTransaction getInstance() {
        // Null maps to the "default" source in the overload below.
        return getInstance(null);
    }

    /**
     * static facory method, creates DbTransaction-objects for the accepted DbSource
     */
    public static DbTransaction getInstance(String anSourceName) {
        String mySourceName = null;

        // Each call builds a new instance with its own connection, depth and debug list; nothing
        // is cached or shared between calls.
        if (anSourceName == null) {
            mySourceName = "default";
        } else {
            mySourceName = anSourceName;
        }
        return new DbTransaction(mySourceName);
    }

    /**
     * opens a connection to database
     */
    private synchronized void open() throws SQLException {
        // Does nothing if a connection is already held. Otherwise it records OPEN, borrows a
        // connection with this instance as the owner argument, forces auto-commit on and stamps
        // the open time. SQL failures are logged and rethrown as they are, and any other throwable
        // becomes a new SQLException carrying only its message.
        boolean myDebugIsEnabled = false;

        myDebugIsEnabled = log.isDebugEnabled();

        try {
            if (fConnection != null) {
                if (myDebugIsEnabled) {
                    log.debug("open(): connection already open");
                }
                return;
            } else {
                // Recorded before the connection is requested, so the OPEN entry stays in the list
                // even if the request fails; close returns early without a connection and does not
                // clear it.
                setDebugEventUp("OPEN");
                fConnection = DbConnectionManager.getInstance(fSourceName).getConnection(this);
                // Starting with auto-commit on lets the write methods' switch to off act as the
                // marker that there is work for the outermost commit or rollback.
                resetAutoCommit();
                fOpenMillis = System.currentTimeMillis();
                if (myDebugIsEnabled) {
                    log.debug("open(): connection opened: " + Thread.currentThread().getName() + " sourceName=" + fSourceName);
                }
            }
        } catch (SQLException myException) {
            log.error("open(): could not create connection for source " + fSourceName, myException);
            throw myException;
        } catch (Throwable myException) {
            log.error("open(): could not create connection for source " + fSourceName, myException);
            throw new SQLException("could not create connection for source " + fSourceName + ", " + myException.getMessage());
        }
    }

    /**
     * reset auto-commit mode to the default (TRUE)
     */
    private void resetAutoCommit() {
        // Failures are logged and swallowed so that open and close carry on.
        if (fConnection == null) {
            return;
        }
        try {
            fConnection.setAutoCommit(true);
        } catch (Throwable myException) {
            log.warn("resetAutoCommit(): could not set auto-commit back to 'true' for source " + fSourceName, myException);
        }
    }

    /**
     * closes a connection to database
     */
    private synchronized void close() {
        // A no-op without a connection. Depth and open time are reset first, then the connection
        // is returned; whatever fails, the finally block still marks this instance closed.
        boolean myDebugIsEnabled = false;

        myDebugIsEnabled = log.isDebugEnabled();

        if (fConnection == null) {
            return;
        }
        try {
            fOpenMillis = -1;
            // Depth goes to 0 before setDebugEventDown, so CLOSE lands on slot 0, the OPEN slot.
            fStartedTransactions = 0;
            setDebugEventDown("CLOSE");
            resetAutoCommit();
            DbConnectionManager.getInstance(fSourceName).close(fConnection);
            if (myDebugIsEnabled) {
                log.debug("close(): connection closed : " + Thread.currentThread().getName() + " sourceName=" + fSourceName);
            }
        } catch (Throwable myException) {
            log.warn("close(): could not close connection for source " + fSourceName, myException);
        } finally {
            // Runs even if handing back the connection threw, so isConnectionOpen turns false and
            // getConnection refuses further statements.
            fConnection = null;
            fDebugEventList.clear();
        }
    }

    /**
     * starts the transaction, i.e. increments number of started transactions
     */
    private synchronized void beginTransaction() throws SQLException {
        // Only raises the depth and records the step; it neither needs nor touches the connection,
        // so it may run before open.
        if (log.isDebugEnabled()) {
            log.debug("beginTransaction(): called, started-transactions=" + 
                            fStartedTransactions + ",thread=" + 
                            Thread.currentThread().getName() + " sourceName=" + fSourceName);
        }
        // Incremented before recording, so the BEGIN event goes into slot n rather than
        // overwriting slot 0.
        fStartedTransactions++;
        setDebugEventUp("BEGIN-TRANSACTION");
    }
    
    /**
     * decrements number of started transactions, commits connection if number of started transactions reached zero
     */
    private synchronized void commitTransaction() throws SQLException {
        // At depth 0 it is a no-op. Example: begin, begin, write, commit brings the depth to 1 and
        // sends nothing; the next commit brings it to 0 and commits, because the write turned
        // auto-commit off.
        if (fStartedTransactions <= 0) {
            if (log.isDebugEnabled()) {
                log.debug("commitTransaction(): connection already closed, started-transactions=" + 
                                fStartedTransactions + ",thread=" + 
                                Thread.currentThread().getName());
            }
            return;
        } else {
            // Marked before the decrement, so it lands on the level being left.
            setDebugEventDown("COMMIT-TRANSACTION");
            fStartedTransactions--;
            if (fStartedTransactions > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("commitTransaction(): called, started-transactions=" + 
                                    fStartedTransactions + ",thread=" + 
                                    Thread.currentThread().getName());
                }
            } else {
                try {
                    // Auto-commit still on means only reads ran in the block, so there is nothing
                    // to commit.
                    if (fConnection.getAutoCommit() == false) {
                        if (log.isDebugEnabled()) {
                            log.debug("commitTransaction(): called, real commit on connection, started-transactions=" + 
                                            fStartedTransactions + ",thread=" + 
                                            Thread.currentThread().getName());
                        }
                        fConnection.commit();
                        // Back on, so the next write starts a new unit of work marked the same
                        // way.
                        fConnection.setAutoCommit(true);
                    } else if (log.isDebugEnabled()) {
                        log.debug("commitTransaction(): called, commit on connection, started-transactions=" + 
                                        fStartedTransactions + ",thread=" + 
                                        Thread.currentThread().getName());
                    }
                } catch (SQLException myException) {
                    log.error("commitTransaction(): could not commit database connection for source " + fSourceName, myException);
                    // The depth is already decremented and auto-commit stays off when the commit
                    // fails.
                    throw myException;
                } catch (Throwable myException) {
                    log.error("commitTransaction(): could not commit database connection for source " + fSourceName, myException);
                    throw new SQLException("could not commit database connection for source " + fSourceName + ", " + myException.getMessage());
                }
            }
        }
    }

    /**
     * decrements number of started transactions, performs rollback if if number of started transactions reached zero
     */
    private synchronized void rollbackTransaction() {
        // Same depth handling as commitTransaction, but failures are only logged, never thrown. An
        // inner rollback only lowers the depth: begin, begin, write, rollback, commit still
        // commits the write at depth 0.
        if (fStartedTransactions <= 0) {
            if (log.isDebugEnabled()) {
                log.debug("rollbackTransaction(): connection already closed, started-transactions=" + 
                                fStartedTransactions + ",thread=" + 
                                Thread.currentThread().getName());
            }
            return;
        } else {
            setDebugEventDown("ROLLBACK-TRANSACTION");
            fStartedTransactions--;
            if (fStartedTransactions > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("rollbackTransaction(): called, started-transactions=" + 
                                    fStartedTransactions + ",thread=" + 
                                    Thread.currentThread().getName());
                }
            } else {
                try {
                    if (fConnection.getAutoCommit() == false) {
                        if (log.isDebugEnabled()) {
                            log.debug("rollbackTransaction(): called, real rollback on connection, started-transactions=" + 
                                            fStartedTransactions + ",thread=" + 
                                            Thread.currentThread().getName());
                        }
                        // Reached only when a write turned auto-commit off; if it throws,
                        // auto-commit stays off.
                        fConnection.rollback();
                        fConnection.setAutoCommit(true);
                    }
                } catch (SQLException myException) {
                    log.warn("rollbackTransaction(): could not commit database connection for source " + fSourceName, myException);
                } catch (Throwable myException) {
                    log.warn("rollbackTransaction(): could not commit database connection for source " + fSourceName, myException);
                }
            }
        }
    }

    /**
     * executes the accepted statement as a database select, returns a database cursor, i.e. open result set
     */
    public ResultSet executeSelect(String aSql) throws SQLException {
        // -1 means "use the source's default timeout" in the overload.
        setDebugEventSql(aSql);
        return executeSelect(aSql, -1);
    }
    
  /**
     * returns queryTimeout. If parameter queryTimeout is a positve Integer it is returned. 
     * If not, then default timeout for Source <code>fSourceName</code> is taken and returned.
     * 
     * @param aQueryTimeout the required timeout in seconds
     *
     * @return queryTimeout the query timeout in seconds 
     */
    private int getQueryTimeout(int aQueryTimeout) {
        // A positive value wins; zero or negative falls back to the manager's default for this
        // source. Example: 30 gives 30, -1 gives the manager's value, and if that is not positive
        // the caller sets no timeout.
        if (aQueryTimeout > 0) {
            return aQueryTimeout;            
        } else {
            DbConnectionManager myManager = DbConnectionManager.getInstance(fSourceName); 
            return myManager.getQueryTimeout();            
        }
    }

  /**
     * executes the accepted statement as a database select, returns a database cursor, i.e. open result set.
     * 
     * @param aSql the required select statement
     * @param aQueryTimeout the required timeout in seconds
     *
     * @return resultSet the created result set 
     */
    public ResultSet executeSelect(String aSql, int aQueryTimeout) throws SQLException {
        // Leaves auto-commit unchanged. The statement stays open behind the returned result set,
        // so the caller should hand the set to closeResultSet, which closes both.
        ResultSet myResultSet = null;
        setDebugEventSql(aSql);
        Statement myStatement = getConnection().createStatement();
        try {
            int myQueryTimeout = getQueryTimeout(aQueryTimeout);
            if (myQueryTimeout > 0) {
                myStatement.setQueryTimeout(myQueryTimeout);
            }
            myResultSet = myStatement.executeQuery(aSql);
        } finally {
            // The statement is closed only when no result set comes back; closing it on success
            // would also close the result set being returned.
            if (myResultSet == null) {
                try {
                    myStatement.close();
                } catch (Throwable myException) {
                }
            }
        }
        return myResultSet;
    }

    /**
     * returns debug text for SQL call of function
     */
    public String getCallDebugMessage(String aProcedure, Object[] aParameter, int[] aParameterType) {
        // Parameter types are not shown. Example: procedure "p" with {1, null} gives "CALL p",
        // then lines "parameter[0]: '1'" and "parameter[1]: 'null'".
        StringBuffer myString;

        myString = new StringBuffer(300);
        myString.append("CALL " + aProcedure);
        myString.append("\n");
        if (aParameter != null) {
            for (int i = 0, anz = aParameter.length; i < anz; i++) {
                myString.append("   parameter[" + i + "]: '" + aParameter[i] + "'\n");
            }
        }
        return myString.toString();
    }

    /**
     * returns debug text for result and parameter types in SQL call
     */
    public String getCallResultDebugMessage(String aProcedure, Object aResult) {
        // Formats the returned object with String.valueOf semantics, so null appears as 'null'.
        StringBuffer myString;

        myString = new StringBuffer(300);
        myString.append("RESULT " + aProcedure);
        myString.append("\n");
        myString.append("   result: '" + aResult + "'\n");
        return myString.toString();
    }

    /**
     * executes the accepted statement as a database call
     */
    public int callProcedure(String aProcedure, Object[] aParameter, int[] aParameterType) throws SQLException, IllegalArgumentException {
        // Builds a JDBC escape call with one placeholder per parameter, turns auto-commit off,
        // binds the values and returns the update count. Example: "p" with two parameters gives "{
        // CALL p(?,?)}", and with a null or empty array "{ CALL p}". aParameterType is read at
        // every index, so it needs at least as many entries as aParameter.
        CallableStatement myStatement;
        String mySql;
        Connection myConnection;
        int myResult;

        myResult = 0;
        myStatement = null;
        try {
            if (aProcedure == null) {
                throw new IllegalArgumentException("procedure name may not be null");
            }
            StringBuffer myBuffer = new StringBuffer(100);
            myBuffer.append("{ CALL ");
            myBuffer.append(aProcedure);
            if (aParameter != null) {
                int anz = aParameter.length;
                int i;
                for (i = 0; i < anz; i++) {
                    if (i > 0) {
                        myBuffer.append(",");
                    } else {
                        myBuffer.append("(");
                    }
                    myBuffer.append("?");
                }
                // i is above 0 only if at least one placeholder was written, so an empty array
                // adds no parentheses.
                if (i > 0) {
                    myBuffer.append(")");
                }
            }
            myBuffer.append("}");
            mySql = myBuffer.toString();
            setDebugEventSql(mySql);
            myConnection = getConnection();
            // Turning auto-commit off defers the call's effects to the outermost commit or
            // rollback.
            if (myConnection.getAutoCommit() == true) {
                myConnection.setAutoCommit(false);
            }
            myStatement = myConnection.prepareCall(mySql);
            if (aParameter != null) {
                for (int i = 0, anz = aParameter.length; i < anz; i++) {
                    try {
                        Object myObject = aParameter[i];
                        if (myObject == null) {
                            // JDBC positions are 1-based, hence i + 1; the declared type is needed
                            // because a null carries none.
                            myStatement.setNull(i + 1, aParameterType[i]);
                        } else {
                            if (aParameterType[i] == java.sql.Types.DATE) {
                                // A java.util.Date declared as DATE is rebuilt as java.sql.Date
                                // from its millisecond value; other values are bound unchanged.
                                if (myObject instanceof Date) {
                                    myObject = new java.sql.Date(((Date)myObject).getTime());
                                }
                            }
                            myStatement.setObject(i + 1, myObject);
                        }
                    } catch (Exception myException) {
                        // The wrap adds the 1-based position and the value's class name, and the
                        // outer handler then logs it.
                        throw new SQLException(myException.getMessage() + " at parameter " + (i + 1) + ", type is " + (aParameter[i] == null ? null : aParameter[i].getClass().getName()));
                    }
                }
            }
            if (SQL_LOGGER.isDebugEnabled()) {
                SQL_LOGGER.debug("SQL: " + getCallDebugMessage(aProcedure, aParameter, aParameterType));
            }
            myResult = myStatement.executeUpdate();
            return myResult;
        } catch (Exception myException) {
            // Each failure is logged once here; SQLException and IllegalArgumentException pass
            // through unchanged and anything else becomes an SQLException naming the original
            // class.
            SQL_LOGGER.warn(getClass().getName() + ":callProcedure(): " + myException.getMessage(), myException);
            if (myException instanceof SQLException) {
                throw(SQLException)myException;
            } else if (myException instanceof IllegalArgumentException) {
                throw(IllegalArgumentException)myException;
            } else {
                throw new SQLException(myException.getMessage() + " (" + myException.getClass().getName() + ")");
            }
        } finally {
            // Always closed on success or failure; errors from close are ignored so they cannot
            // hide the result or the original failure.
            if (myStatement != null) {
                try {
                    myStatement.close();
                } catch (Throwable myException) {
                }
            }
        }
    }

    /**
     * executes the accepted statement as a database function
     */
    public Object callFunction(String aFunction, String myLeftArgument, Object[] aParameter, int[] aParameterType, int aReturnType) throws SQLException, IllegalArgumentException {
        // Calls a function whose result is out parameter 1, so inputs bind from position 2. The
        // left argument is inserted into the SQL text as it is, not bound. Unlike callProcedure,
        // values are bound without the Date conversion.
        CallableStatement myStatement;
        String mySql;
        Connection myConnection;
        Object myReturnValue = null;
        int anz;

        myStatement = null;
        try {
            if (aFunction == null) {
                throw new IllegalArgumentException("procedure name may not be null");
            }
            anz = 0;
            if (aParameter != null) {
                anz = aParameter.length;
            }
            StringBuffer myBuffer = new StringBuffer(100);
            // Without a left argument, "f" with two parameters gives "{ CALL ? := f(?,?)}". With
            // left argument "x" and no parameters, it gives "{ CALL ? := f(x)}", and with two
            // parameters "{ CALL ? := f(x,?,?)}".
            myBuffer.append("{ CALL ? := ");
            myBuffer.append(aFunction);
            if (myLeftArgument != null) {
                myBuffer.append("(");
                myBuffer.append(myLeftArgument);
            }
            for (int i = 1; i <= anz; i++) {
                if (i > 1 || myLeftArgument != null) {
                    myBuffer.append(",");
                } else {
                    myBuffer.append("(");
                }
                myBuffer.append("?");
                // Without a left argument the placeholders close their own parenthesis; with one,
                // the closing parenthesis comes below. With no parameters and no left argument the
                // text is "{ CALL ? := f}".
                if (i == anz && myLeftArgument == null) {
                    myBuffer.append(")");
                }
            }
            if (myLeftArgument != null) {
                myBuffer.append(")");
            }
            myBuffer.append("}");
            mySql = myBuffer.toString();
            setDebugEventSql(mySql);
            myConnection = getConnection();
            if (myConnection.getAutoCommit() == true) {
                myConnection.setAutoCommit(false);
            }
            myStatement = myConnection.prepareCall(mySql);
            // Registered before execute so getObject(1) can read the result afterwards.
            myStatement.registerOutParameter(1, aReturnType);
            for (int i = 0; i < anz; i++) {
                try {
                    if (aParameter[i] == null) {
                        // i + 2 because position 1 is the out parameter.
                        myStatement.setNull(i + 2, aParameterType[i]);
                    } else {
                        myStatement.setObject(i + 2, aParameter[i]);
                    }
                } catch (Exception myException) {
                    // The message reports the 1-based input number, not the JDBC position; the
                    // outer handler rethrows or wraps this by its type.
                    throw new CallFunctionException(myException.getMessage() + " at parameter " + (i + 1) + ", type is " + (aParameter[i] == null ? null : aParameter[i].getClass().getName()), myException);
                }
            }
            if (SQL_LOGGER.isDebugEnabled()) {
                SQL_LOGGER.debug("SQL: " + getCallDebugMessage(aFunction, aParameter, aParameterType));
            }
            myStatement.execute();
            myReturnValue = myStatement.getObject(1);
            if (SQL_LOGGER.isDebugEnabled()) {
                SQL_LOGGER.debug("SQL: " + getCallResultDebugMessage(aFunction, myReturnValue));
            }
            return myReturnValue;
        } catch (Exception myException) {
            SQL_LOGGER.warn(getClass().getName() + ":callFunction(): " + myException.getMessage(), myException);
            if (myException instanceof SQLException) {
                throw(SQLException)myException;
            } else if (myException instanceof IllegalArgumentException) {
                throw(IllegalArgumentException)myException;
            } else {
                throw new SQLException(myException.getMessage() + " (" + myException.getClass().getName() + ")");
            }
        } finally {
            if (myStatement != null) {
                try {
                    myStatement.close();
                } catch (Throwable myException) {
                }
            }
        }
    }

    /**
     * close accepted database cursor, i.e. result set
     */
    public void closeResultSet(ResultSet aResultSet) {
        // Null is ignored and every error is swallowed. The statement is fetched before the set is
        // closed, since a closed result set rejects further calls; this closes the statement left
        // open by executeSelect.
        if (aResultSet == null) {
            return;
        }
        Statement myStatement = null;
        try {
            myStatement = aResultSet.getStatement();
            aResultSet.close();
        } catch (Exception myException) {
        }
        // Null when getStatement threw or the driver returned none.
        if (myStatement == null) {
            return;
        }
        try {
            myStatement.close();
        } catch (Exception myException) {
        }
    }

    /**
     * executes the accepted SQL statement as an executable statement
     */
    public void execute(String aSql) throws SQLException {
        // Runs any statement text after turning auto-commit off, so its effect waits for the
        // outermost commit; the statement is closed even if execution fails.
        setDebugEventSql(aSql);
        if (SQL_LOGGER.isDebugEnabled()) {
            SQL_LOGGER.debug(aSql);
        }
        Connection myConnection = getConnection();
        if (myConnection.getAutoCommit() == true) {
            myConnection.setAutoCommit(false);
        }
        Statement myStatement = myConnection.createStatement();
        try {
            myStatement.execute(aSql);
        } finally {
            myStatement.close();
        }
    }

    /**
     * executes the accepted SQL statement as a database INSERT statement
     */
    public int executeInsert(String aSql) throws SQLException {
        // Same path as the other writes: auto-commit off, then executeUpdate, returning the
        // driver's row count.
        int myNumberOfInserts = 0;
        setDebugEventSql(aSql);
        if (SQL_LOGGER.isDebugEnabled()) {
            SQL_LOGGER.debug(aSql);
        }
        Connection myConnection = getConnection();
        if (myConnection.getAutoCommit() == true) {
            myConnection.setAutoCommit(false);
        }
        Statement myStatement = myConnection.createStatement();
        try {
            myNumberOfInserts = myStatement.executeUpdate(aSql);
        } finally {
            myStatement.close();
        }
        return myNumberOfInserts;
    }

    /**
     * executes the accepted SQL statement as a database UPDATE statement
     */
    public int executeUpdate(String aSql) throws SQLException {
        // Identical to executeInsert apart from naming; the returned count is whatever the driver
        // reports for the statement.
        int myNumberOfUpdates = 0;
        setDebugEventSql(aSql);
        if (SQL_LOGGER.isDebugEnabled()) {
            SQL_LOGGER.debug(aSql);
        }
        Connection myConnection = getConnection();
        if (myConnection.getAutoCommit() == true) {
            myConnection.setAutoCommit(false);
        }
        Statement myStatement = myConnection.createStatement();
        try {
            myNumberOfUpdates = myStatement.executeUpdate(aSql);
        } finally {
            myStatement.close();
        }
        return myNumberOfUpdates;
    }

    /**
     * executes the accepted SQL statement as a database DELETE statement
     */
    public int executeDelete(String aSql) throws SQLException {
        // Also identical in behaviour; the row count is taken before the statement is closed in
        // the finally block.
        int myNumberOfDeletes = 0;
        setDebugEventSql(aSql);
        if (SQL_LOGGER.isDebugEnabled()) {
            SQL_LOGGER.debug(aSql);
        }
        Connection myConnection = getConnection();
        if (myConnection.getAutoCommit() == true) {
            myConnection.setAutoCommit(false);
        }
        Statement myStatement = myConnection.createStatement();
        try {
            myNumberOfDeletes = myStatement.executeUpdate(aSql);
        } finally {
            myStatement.close();
        }
        return myNumberOfDeletes;
    }

    /**
     * returns the database connection
     */
    private synchronized Connection getConnection() throws SQLException {
        // Never opens on demand: without a connection it logs a warning and throws, so statements
        // need open() first.
        if (fConnection != null) {
            return fConnection;
        }

        String myMessage = "could not get connection because DbTransaction is not open";
        SQLException myException = new SQLException(myMessage);
        log.warn("getConnection(): " + myMessage, myException);
        throw myException;
    }

    /**
     * checks whether database-transaction is open or closed
     * @return true if database-transaction is open
     */
    public boolean isTransactionOpen() {
        // Based only on depth: after open but before any begin it returns false, and after close
        // it is false again.
        if (fStartedTransactions > 0) {
            return true;
        }
        return false;
    }

    /**
     * checks if connection is available and truely closed
     */
    public boolean isConnectionOpen() {
        // Checks the JDBC connection itself; any error while asking counts as closed.
        if (fConnection == null) {
            return false;
        } else {
            try {
                return !(fConnection.isClosed());
            } catch (Throwable myException) {
                return false;
            }
        }
    }

    /**
     * creates a PropertyCollection which contains informations about the DbTransaction's current status
     */
    public PropertyCollection getStatus(String aFilterDescription){
        // Filter prefixes are case-insensitive. "dbtransactionson" and "dbtransactionsoff" switch
        // stack capture for all instances and, since they also start with "dbtransactions", still
        // produce the report; "dbtransactionsstacktrace" adds stacks. A null filter throws inside
        // the try and comes back as a get-status-exception entry.
        PropertyCollection myReturn = new PropertyCollection();
        try {
            String myFilter = aFilterDescription.toLowerCase();
            myReturn.add("details", "DbTransactions,DbTransactionsStackTrace,DbTransactionsON,DbTransactionsOFF");

            // The flag is changed before the report is built, so a turn-on request affects only
            // events recorded later.
            if (myFilter.startsWith("dbtransactionson")) {
                sDebugStackTraceEnabled = new Boolean(true);
            } else if (myFilter.toLowerCase().startsWith("dbtransactionsoff")) {
                sDebugStackTraceEnabled = new Boolean(false);
            }

            if (myFilter.startsWith("dbtransactions")) {
                PropertyCollection myTransaction = new PropertyCollection();
                myTransaction.add("connection", fConnection == null ? "null" : "set");
                myTransaction.add("started-transactions", "" + fStartedTransactions);
                // Present only while a connection is held, as open sets fOpenMillis and close
                // resets it to -1.
                if (fOpenMillis != -1) {
                    myTransaction.add("open-since", "" + StringUtilities.getMillisAsIntervalString(System.currentTimeMillis() - fOpenMillis));
                }
                myReturn.add(fSourceName, myTransaction);

                Vector myStackTrace = fDebugEventList;
                if (myStackTrace == null) {
                    return myReturn;
                }

                PropertyCollection myDebugInfo;
                Enumeration myEnum = myStackTrace.elements();
                int i = 0;
                DebugEvent myDebugTo;
                // Entries are numbered from 0 in list order; null slots and entries that fail are
                // skipped without using up a number.
                while (myEnum.hasMoreElements()) {
                    try {
                        myDebugTo = (DebugEvent)myEnum.nextElement();
                        if (myDebugTo == null) {
                            continue;
                        }
                        
                        myDebugInfo = new PropertyCollection();
                        myDebugInfo.add("up", "" + myDebugTo.up);
                        myDebugInfo.add("down", "" + myDebugTo.down);
                        myDebugInfo.add("sql", "" + myDebugTo.sql);

                        if (myFilter.startsWith("dbtransactionsstacktrace")) {
                            myDebugInfo.add("thread-stack", "" + myDebugTo.stackTrace);
                        }
                        myTransaction.add("transaction-stack-" + i, myDebugInfo);
                        i++;
                    } catch(Throwable myFatal) {
                        continue;
                    }
                }
            }
        } catch (Throwable myFatal){
            myReturn.add("get-status-exception", myFatal.getMessage() + ", (" + myFatal.getClass().getName() + ")");
        }
        return myReturn;
    }

    /**
     * The do methods expose the private lifecycle through TransactionManager: doOpen before
     * statements, doBegin before doCommit or doRollback has any effect, doClose to return the
     * connection.
     */
    public void doBegin() throws Exception {
        beginTransaction();
    }
    public void doClose() throws Exception {
        close();
    }
    public void doCommit() throws Exception {
        commitTransaction();
    }
    public void doOpen() throws Exception {
        open();
    }
    public void doRollback() throws Exception {
        rollbackTransaction();
    }
    /**
     * Returns this instance, so the executor and the manager share one connection and one depth
     * counter.
     */
    public TransactionDbExecutor getTransactionDbExecuter() {
        return this;
    }
    
    public String toString() {
        // The thread named is the calling thread, not one bound to this instance.
        boolean myOpen = isTransactionOpen();
        StringBuffer myText = new StringBuffer();
        myText.append("Transaction:");
        myText.append(" thread=" + Thread.currentThread().getName());
        myText.append(" sourceName=" + fSourceName);
        myText.append(" startedStransactions=" + fStartedTransactions);
        myText.append(" open=" + myOpen);
        return myText.toString();
    }

    public String getSourceName() {
        return fSourceName;
    }
    
    /**
     * The statement's toString serves as debug text. Auto-commit is turned off on this instance's
     * connection, which defers the update only if the statement was prepared from it; the caller
     * keeps ownership and closes it.
     */
    public int executeUpdate(PreparedStatement aPreparedStatement) throws SQLException {
        setDebugEventSql(aPreparedStatement.toString());
        if (SQL_LOGGER.isDebugEnabled()) {
            SQL_LOGGER.debug(aPreparedStatement.toString());
        }
        Connection myConnection = getConnection();
        if (myConnection.getAutoCommit() == true) {
            myConnection.setAutoCommit(false);
        }
        return aPreparedStatement.executeUpdate();
    }

    /**
     * Neither checks that this instance is open nor changes auto-commit; the query runs on the
     * statement's own connection and the caller closes the result.
     */
    public ResultSet executeQuery(PreparedStatement aPreparedStatement) throws SQLException {
        setDebugEventSql(aPreparedStatement.toString());
        return aPreparedStatement.executeQuery();
    }

    /**
     * Prepared on this instance's connection, so updates run through
     * executeUpdate(PreparedStatement) join the same commit unit; the caller must close it.
     */
    public PreparedStatement prepareStatement(String mySql) throws SQLException {
        setDebugEventSql(mySql);
        return getConnection().prepareStatement(mySql);
    }

} // end of class DbTransaction
