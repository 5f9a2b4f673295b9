/*
 * Implements TransactionManager without a database: a LockTransaction only tracks an open flag and
 * a nesting count of begun transactions for one source name. doOpen sets the flag, doBegin raises
 * the count, doCommit and doRollback each lower it but never below zero, and doClose clears both.
 * isTransactionOpen reports whether the count is positive, getStatus reports the state, and
 * getTransactionDbExecuter supplies no executor. The state-changing methods are synchronized on
 * the instance.
 */
package com.belmemex.core.locking;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.transaction.TransactionDbExecutor;
import com.belmemex.core.transaction.TransactionManager;
import com.belmemex.core.util.PropertyCollection;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 
 * implements a lockManager for a single transaction
 * 
 */
public class LockTransaction implements TransactionManager {
	private static Log log = LogService.getLog(LockTransaction.class);
	private String fSourceName = null;
	/**
	 * Nesting depth: begin adds one, and commit or rollback subtracts one, stopping at zero. close
	 * resets it to zero, but only when the open flag is set.
	 */
	private int fStartedTransactions = 0;
	private Vector fDebugEventList = new Vector();
	/**
	 * Set by open and cleared by close. No connection object is ever created, and
	 * isTransactionOpen ignores this flag.
	 */
	private boolean fConnectionOpen = false;
	/**
	 * Shared by all instances. It stays null until getStatus receives an on or off request, and it
	 * is read as false while null.
	 */
	private static Boolean sDebugStackTraceEnabled = null;

	private static boolean isDebugStackTraceEnabled() {
		if(sDebugStackTraceEnabled == null) {
			return false;
		}
		return sDebugStackTraceEnabled.booleanValue();
	}

	/**
	 * The constructors are private, so instances come only from getInstance.
	 */
	private LockTransaction(String sourceName) {
		super();
		fSourceName = sourceName;
	}

	private LockTransaction() {
		super();
		fSourceName = null;
	}

	/**
	 * Create a transaction with the default source name "default".
	 *
	 * @return a new LockTransaction instance.
	 */
	public static LockTransaction getInstance() {
		return getInstance(null);
	}

	/**
	 * Create a transaction with the given source.
	 *
	 * @param sourceName source name for this transaction
	 *
	 * @return a new LockTransaction instance.
	 */
	public static LockTransaction getInstance(String sourceName) {
		// A null name becomes "default", so getInstance() and getInstance(null) both yield the
		// source "default".
		if(sourceName == null) {
			sourceName = "default";
		}
		// Every call builds a fresh instance with a count of zero and the flag cleared; nothing is
		// cached here.
		return new LockTransaction(sourceName);
	}

	/**
	 * Mark the connection as open.
	 */
	private synchronized void open() throws SQLException {
		boolean debug = log.isDebugEnabled();
		try {
			// test if open
			if(fConnectionOpen) {
				if(debug) log.debug("open(): connection already open");
				return;
			}
			fConnectionOpen = true;
			if(debug) log.debug("open(): connection opened: " + Thread.currentThread().getName() + " sourceName=" + fSourceName);
		} catch(Throwable t) {
			log.error("open(): could not create connection for source " + fSourceName, t);
			throw new SQLException("could not create connection for source " + fSourceName + ", " + t.getMessage());
		}
	}

	/**
	 * Mark the connection as closed and reset the started transactions.
	 */
	private synchronized void close() {
		boolean debug = log.isDebugEnabled();
		// When the flag is already clear, close returns early and leaves the count and the event
		// list untouched.
		if(!fConnectionOpen) {
			return;
		}
		try {
			fStartedTransactions = 0;
			if(debug) log.debug("close(): connection closed : " + Thread.currentThread().getName() + " sourceName=" + fSourceName);
		} catch(Throwable t) {
			log.warn("close(): could not close connection for source " + fSourceName, t);
		} finally {
			fConnectionOpen = false;
            fDebugEventList.clear();
		}
	}

	/**
	 * Start a transaction.
	 */
	private synchronized void beginTransaction() throws SQLException {
		if(log.isDebugEnabled()) log.debug("beginTransaction(): called, started-transactions=" + fStartedTransactions + ",thread=" + Thread.currentThread().getName() + " sourceName=" + fSourceName);
    // There is no upper bound: two begins without a commit give a count of 2.
    fStartedTransactions = fStartedTransactions + 1;
	}

	/**
	 * Commit a transaction.
	 */
	private synchronized void commitTransaction() throws SQLException {
		boolean debug = log.isDebugEnabled();
		// Committing at zero is a no-op, which keeps the count from going negative.
		if(fStartedTransactions <= 0) {
			if(debug) log.debug("commitTransaction(): connection already closed, started-transactions=" + fStartedTransactions + ",thread=" + Thread.currentThread().getName());
			return;
		}
		fStartedTransactions = fStartedTransactions - 1;
		// Reaching zero ends the outermost level with nothing more to do; only inner levels are
		// logged. Example: from a count of 2, one commit gives 1 and logs, and a second commit
		// gives 0 silently.
		if(fStartedTransactions <= 0) {
		} else {
			if(debug) log.debug("commitTransaction(): called, started-transactions=" + fStartedTransactions + ",thread=" + Thread.currentThread().getName());
		}
	}

	/**
	 * Roll back a transaction.
	 */
	private synchronized void rollbackTransaction() {
		boolean debug = log.isDebugEnabled();
		// Same zero guard and decrement as commit. Nothing is undone here; the level is just
		// closed.
		if(fStartedTransactions <= 0) {
			if(debug) log.debug("rollbackTransaction(): connection already closed, started-transactions=" + fStartedTransactions + ",thread=" + Thread.currentThread().getName());
			return;
		}
		fStartedTransactions = fStartedTransactions - 1;
		if(fStartedTransactions <= 0) {
		} else {
			if(debug) log.debug("rollbackTransaction(): called, started-transactions=" + fStartedTransactions + ",thread=" + Thread.currentThread().getName());
		}
	}

	public boolean isTransactionOpen() {
		// Open means at least one begin not yet matched by a commit or rollback, regardless of
		// fConnectionOpen.
		if(fStartedTransactions > 0) {
			return true;
		}
		return false;
	}


    /**
     * details is lower-cased and matched by prefix. "DbTransactionsON" sets the stack-trace flag
     * and, since it also starts with "dbtransactions", reports the state too.
     * "DbTransactionsStackTrace" reports the state plus each event's stack. A null details throws
     * inside the try and comes back as get-status-exception.
     */
    public PropertyCollection getStatus(String details) {
        PropertyCollection pc = new PropertyCollection();
        try {
            details = details.toLowerCase();
            pc.add("details", "DbTransactions," + "DbTransactionsStackTrace," + "DbTransactionsON," + "DbTransactionsOFF");
            if (details.startsWith("dbtransactionson")) {
                sDebugStackTraceEnabled = Boolean.TRUE;
            } else if (details.toLowerCase().startsWith("dbtransactionsoff")) {
                sDebugStackTraceEnabled = Boolean.FALSE;
            }
            if (details.startsWith("dbtransactions")) {
                PropertyCollection pcTrx = new PropertyCollection();
                pcTrx.add("connection", (fConnectionOpen ? "set" : "null"));
                pcTrx.add("started-transactions", "" + fStartedTransactions);
                pc.add(fSourceName, pcTrx);
                if (fDebugEventList != null) {
                    Enumeration debugEvents = fDebugEventList.elements();
                    int c = 0;
                    while (debugEvents.hasMoreElements()) {
                        try {
                            DebugEvent de = (DebugEvent) debugEvents.nextElement();
                            if (de != null) {
                                PropertyCollection pcDe = new PropertyCollection();
                                pcDe.add("up", "" + de.up);
                                pcDe.add("down", "" + de.down);
                                pcDe.add("sql", "" + de.sql);
                                if (details.startsWith("dbtransactionsstacktrace")) {
                                    pcDe.add("thread-stack", "" + de.stackTrace);
                                }
                                // Events are numbered from 0, counting only non-null entries, so
                                // the keys stay consecutive.
                                pcTrx.add("transaction-stack-" + c, pcDe);
                                c++;
                            }
                        } catch (Throwable t) {
                            ;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            pc.add("get-status-exception", t.getMessage() + ", (" + t.getClass().getName() + ")");
        }
        return pc;

    }


    /**
     * These public TransactionManager entry points just delegate to the synchronized private
     * methods above.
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
     * No executor exists, so handlers run through TransactionableLockService with this manager
     * receive null.
     */
    public TransactionDbExecutor getTransactionDbExecuter() {
        return null;
    }


    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Transaction:");
        // Names the calling thread, which may differ from the thread that began the transaction.
        buffer.append(" thread=" + Thread.currentThread().getName());
        buffer.append(" sourceName=" + fSourceName);
        buffer.append(" startedStransactions=" + fStartedTransactions);
        buffer.append(" open=" + isTransactionOpen());
        return buffer.toString();
    }


    public String getSourceName() {
        return fSourceName;
    }

    /**
     * Non-static holder of per-event text read by getStatus. Its fields default to null, and
     * getStatus prints a null field as "null".
     */
    class DebugEvent {
		String up = null;
		String down = null;
		String stackTrace = null;
		String sql = null;
	}
}
