/*
 * Acts as a JDBC driver, registered with DriverManager, for URLs that start with the cache prefix.
 * It strips the prefix, opens real connections through DriverManager with the remaining URL, and
 * keeps them in per-key stacks for reuse. One static instance holds all state, and any other
 * instance forwards connect, acceptsURL and getPropertyInfo to it. Connect finds or builds the
 * pool for the url/user/password key and returns a CacheConnection, whose close later calls
 * returnConnection or abandonConnection with the same key. Limits are read from class properties
 * when the class loads, and getStatus reports them along with per-pool counters.
 */
package com.belmemex.core.db.cachedriver;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.core.util.PropertyCollection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

public class CacheDriver implements Driver
{
	private static Log	log	= LogService.getLog (CacheDriver.class);
	private static final ClassProperties properties = ClassProperties.getClassProperties(CacheDriver.class, "cacheDriver", true);
	private static final String PROPERTY_MAXDBs = "maxDBs";
	private static final String PROPERTY_INITCONSPERDB = "initConnsPerDB";
	private static final String PROPERTY_MAXPOOLCONNSPERDB = "maxPooledConnsPerDB";
	private static final String PROPERTY_MAXCONNSPERDB = "maxConnsPerDB";
	/**
	 * Static fields initialise in textual order. Log and properties are declared above this line,
	 * so both are set before this constructor runs and before the static block below calls init.
	 */
	private static CacheDriver	ourDriver = new CacheDriver();
	static final String RSRC = "CacheDriver.properties";
	/**
	 * maxConnsPerDB caps the connections each pool opens, and connect also compares the number of
	 * pools against it. maxPooledConnsPerDB sets the initial stack capacity, and initConnsPerDB
	 * sets how many connections each new pool opens in advance.
	 */
	protected int maxDBs = 0, initConnsPerDB = 0, maxPooledConnsPerDB = 0, maxConnsPerDB = 0;
	static final String CACHE_PREFIX = "jdbc:cache:";

	/**
	 * Idle physical connections for one key, kept on a stack; the stack's own monitor guards
	 * pushes, pops and waits. numconns counts every connection this pool opened that is still
	 * alive, idle or lent out, and waiters counts threads blocked in getConnection.
	 */
	class ConnectionPool extends java.util.Stack
	{
		int	waiters;
		int	numconns;

		public ConnectionPool (int n, String key, String url, Properties info) throws SQLException
		{
			boolean debug = log.isDebugEnabled();
			int i;
			// This is only the initial capacity; the Stack grows past it if more connections are
			// pushed.
			this.ensureCapacity (n);
			waiters = 0;
			i = numconns = 0;
			try
			{
				if (debug)
					log.debug ("constructor(): creating " + ourDriver.initConnsPerDB + " initial connections for url='"
							   + url + "'");
				// Opens connections in advance. With the default of 10, ten connections are opened
				// and pushed, and numconns ends at 10.
				while (i < ourDriver.initConnsPerDB)
				{
					if (debug)
						log.debug ("constructor(): create initial url='" + url + "'");
					Connection c = DriverManager.getConnection (url, info);
					if (debug)
						log.debug ("constructor(): created initial url='" + url + "' '"
								   + c + "', " + i + " conns extant");
					push (c);
					i++;
					numconns++;
				}
			}
			catch (SQLException e)
			{
				// If one open fails, the connections already opened are closed, the count is reset
				// and the error is rethrown. Connect stores the pool only after this constructor
				// returns, so no half-built pool is registered.
				while (!this.empty())
				{
					try
					{
						((Connection)pop()).close();
					}
					catch (SQLException e2)
					{
					}
				}
				numconns = 0;
				throw e;
			}
			catch (Error e)
			{
				log.error ("constructor(): Error catched, " + e.getMessage(), e);
				throw e;
			}
		}

		public void abandonConnection (Connection c) throws SQLException
		{

			if (log.isDebugEnabled())
			{
				log.debug ("abandonConnection(): abandoning connection '" + c + "'");
			}
			synchronized (this)
			{
				// Lowering the count frees a slot for the create branch of getConnection. The
				// physical close then runs outside the monitor.
				numconns--;
			}
			c.close();
		}

		public synchronized void putConnection (Connection c)
		{
			if (log.isDebugEnabled())
			{
				log.debug ("putConnection(): put '" + c + "'");
			}
			this.push (c);
			if( this.size() > ourDriver.maxConnsPerDB )
			{
				if (log.isDebugEnabled())
				{
					log.debug ("putConnection(): size was " + this.size() + ", max was " + ourDriver.maxConnsPerDB);
				}
			}
			if (waiters > 0)
			{
				// Wakes one waiting getConnection caller; waiters also wake on their own every
				// second and check again.
				notify();
			}
		}

		public synchronized Connection getConnection (String url, Properties info)
			throws SQLException
		{
			boolean debug = log.isDebugEnabled();
			try
			{
				// Built in the same format as connect's key, so the wrapper later returns its
				// connection to this pool.
				String key = url + "{ " + info.getProperty ("user") + ", " + info.getProperty ("password") + " }";
				Connection c;
				// Tries in order: reuse an idle connection, open a new one while under the cap,
				// otherwise wait. Example: with maxConnsPerDB 30, numconns 30 and an empty stack,
				// the caller waits until a connection is put back.
				if (!this.empty())
				{
					c = (Connection)pop();
					if (debug)
						log.debug ("getConnection(): reuse (a) '" + c + "'");
					return new CacheConnection (key, c);
				}
				else if (numconns < ourDriver.maxConnsPerDB)
				{
					if (debug)
						log.debug ("getConnection(): create url='" + url + "'");
					c = DriverManager.getConnection (url, info);
					if (debug)
						log.debug ("getConnection(): created url='" + url + "' '"
								   + c + "', " + numconns + " conns extant");
					CacheConnection cx = new CacheConnection (key, c);
					numconns++;
					return cx;
				}
				else
				{                   /* wait on the stack monitor */
					if (debug)
						log.debug ("getConnection(): WAIT");
					waiters++;
					do
					{
						try
						{
							// wait releases the monitor so putConnection can push. Because the
							// wait is timed and looped, a missed notify only delays the caller,
							// and interrupts are ignored until an idle connection is present.
							this.wait (1000);
						}
						catch (java.lang.InterruptedException e)
						{
						}
					} while (this.empty());
					waiters--;
					c = (Connection)this.pop();
					if (debug)
						log.debug ("getConnection(): reuse (b) '" + c + "'");
					return new CacheConnection (key, c);
				}
			}
			catch( Error e )
			{
				log.error ("getConnection(): error in getConnection(), " + e.getMessage(), e );
				throw e;
			}
		}
	}

	static
	{
		try
		{
			// A failure here is only logged; the driver is still registered below.
			ourDriver.init();
			if (log.isDebugEnabled())
				log.debug ("static constructor(): successfully initialized");
		}
		catch (java.io.IOException e)
		{
			log.error ("static constructor(): could not initialize driver, "
					   + e.getMessage(), e);
		}

		try
		{
			DriverManager.registerDriver (ourDriver);
		}
		catch (SQLException e)
		{
			log.error ("static constructor(): error registering CacheDriver, "
					+ e.getMessage() + ", SQL-state=" + e.getSQLState()
					+ ", error-code=" + e.getErrorCode(), e);
		}
	}
	public void init() throws java.io.IOException
	{
		ourDriver.maxDBs = properties.getInteger(PROPERTY_MAXDBs, 10);
		ourDriver.initConnsPerDB = properties.getInteger(PROPERTY_INITCONSPERDB, 10);
		ourDriver.maxPooledConnsPerDB = properties.getInteger(PROPERTY_MAXPOOLCONNSPERDB, 20);
		ourDriver.maxConnsPerDB = properties.getInteger(PROPERTY_MAXCONNSPERDB, 30);
		if( log.isDebugEnabled() )
			log.debug( "init(): maxConnsPerDB = " + ourDriver.maxConnsPerDB);
	}

	public static void abandonConnection (String key, Connection con) throws SQLException
	{
		// A null connection is only logged, with an exception attached so the log shows where the
		// call came from.
		if (con == null)
		{
			String msg = "trying to abandon NULL connection with key '" + safeKey (key) + "'";
			log.warn ("abandonConnection(): " + msg, new Exception (msg));
			return;
		}
		ourDriver.doAbandonConnection (key, con);
	}

	public static void returnConnection (String key, Connection con) throws SQLException
	{
		ourDriver.doReturnConnection (key, con);
	}

	private static String decomposeURL (String url)
	{
		if (!url.startsWith (CACHE_PREFIX))
			return null;
		// Example: "jdbc:cache:sub:name" becomes "jdbc:sub:name".
		return new StringBuilder().append( "jdbc:").append (url.substring (CACHE_PREFIX.length())).toString();
	}

	// pool keys carry the password; only the url part is written to the log
	private static String safeKey (String key)
	{
		int i = key == null ? -1 : key.indexOf ("{ ");
		return i < 0 ? key : key.substring (0, i);
	}

	/**
	 * Maps each pool key to its ConnectionPool. Connect and the return and abandon paths also lock
	 * it, so a lookup followed by a create or a hand-back happens as one step.
	 */
	private Hashtable	conns;

	private CacheDriver()
	{
		conns = new Hashtable();
	}

	private void doAbandonConnection (String key, Connection con) throws SQLException
	{
		if (log.isDebugEnabled())
		{
			log.debug ("doAbandonConnection(): abandoning connection for key " + safeKey (key) + "'");
		}
		ConnectionPool p = null;
		synchronized (conns)
		{
			p = (ConnectionPool)conns.get (key);
			// When no pool is registered for the key, the connection is simply closed.
			if (p == null)
			{
				con.close();
				return;
			}
			// The pool's monitor is taken while conns is held, so the lock order is conns first,
			// then the pool.
			p.abandonConnection (con);
		}
	}

	private void doReturnConnection (String key, Connection con) throws SQLException
	{
		if (log.isDebugEnabled())
		{
			log.debug ("doReturnConnection(): releasing connection for key " + safeKey (key) + "'");
		}
		ConnectionPool p = null;
		synchronized (conns)
		{
			p = (ConnectionPool)conns.get (key);

			if (p == null)
			{
				con.close();
				return;
			}
			p.putConnection (con);
		}
	}

	private static Connection createConnection (String url, Properties info) throws SQLException
	{
		return DriverManager.getConnection( url, info );
	}

	public Connection connect (String url, Properties info) throws SQLException
	{
		boolean debug = log.isDebugEnabled();

		// Calls made on any other instance are routed to the single shared instance, which owns
		// the pools.
		if (this != ourDriver)
			return ourDriver.connect (url, info);

		String sub = CacheDriver.decomposeURL (url);
		// Returning null for a foreign URL lets DriverManager try other drivers.
		if (sub == null)
			return null;

		ConnectionPool p = null;
		String key = sub + "{ " + info.getProperty ("user") + ", " + info.getProperty ("password") + " }";

		synchronized (conns)
		{
			// Once the number of pools reaches maxConnsPerDB, a plain unpooled connection is
			// returned. It is not wrapped, so closing it closes the physical connection.
			if( conns.size() >= ourDriver.maxConnsPerDB )
			{
				if( debug )
					log.debug( "connect(): punting on connection to '" + url + "'" );
				return createConnection( sub, info );
			}
			p = (ConnectionPool)conns.get (key);
			if (p == null)
			{
				if (debug)
					log.debug ("connect(): new stack for '" + safeKey (key) + "'");
				// The pool opens its initial connections while conns is locked. If that fails, the
				// exception propagates and nothing is stored.
				p = new ConnectionPool (maxPooledConnsPerDB, key, sub, info);
				conns.put (key, p);
			}
		}
		// Called after the conns lock is released, so a caller waiting on one pool does not block
		// the return path or other keys.
		return p.getConnection (sub, info);
	}

	public boolean acceptsURL (String url) throws SQLException
	{
		String sub;
		if (this != ourDriver)
			return ourDriver.acceptsURL (url);

		if ((sub = CacheDriver.decomposeURL (url)) != null)
		{
			// DriverManager.getDriver throws when no driver accepts the inner URL, so that case
			// ends in an exception rather than a false result.
			if (DriverManager.getDriver (sub) != null)
				return true;
		}
		return false;
	}

	public DriverPropertyInfo[] getPropertyInfo (String url, Properties info) throws SQLException
	{
		String sub;
		Driver d;
		if (this != ourDriver)
			return ourDriver.getPropertyInfo (url, info);

		if ((sub = CacheDriver.decomposeURL (url)) != null
				&& (d = DriverManager.getDriver (sub)) != null)
		{
			return d.getPropertyInfo (sub, info);
		}
		return null;
	}

	public int getMajorVersion()
	{
		return 0;
	}

	public int getMinorVersion()
	{
		return 1;
	}

	public boolean jdbcCompliant()
	{
		return true;
	}
	//  -------------- Monitoring support -------------
	public PropertyCollection getStatus( String detail )
	{
		// Builds a monitoring snapshot. With detail "details" it lists counters for each pool and
		// counts the pools listed; with any other value it reports conns.size(). Either way the
		// count is the number of pools, for example 3 pools giving "3".
		PropertyCollection stats = new PropertyCollection();
		try
		{
			stats.add("class", getClass().getName());
			stats.add("max-dbs", new StringBuilder().append(maxDBs).toString());
			stats.add("init-connections-per-db", new StringBuilder().append(initConnsPerDB).toString());
			stats.add("max-pooled-connections-per-db", new StringBuilder().append(maxPooledConnsPerDB).toString());
			stats.add("max-connections-per-db", new StringBuilder().append(maxConnsPerDB).toString());
			stats.add("max-connections-per-db", new StringBuilder().append(maxConnsPerDB).toString());
			PropertyCollection connDetails = new PropertyCollection();
			int totalConnCount = 0;
			if( "details".equals(detail) )
			{
				for( Object o: conns.values() )
				{
					ConnectionPool cp = (ConnectionPool) o;
					if( cp != null )
					{
						PropertyCollection c = new PropertyCollection();
						c.add("waiters", new StringBuilder().append(cp.waiters).toString());
						c.add("numconns", new StringBuilder().append(cp.numconns).toString());
						c.add("stack-size", new StringBuilder().append(cp.size()).toString());
						c.add("stack-capacity", new StringBuilder().append(cp.capacity()).toString());
						connDetails.add("connection-" + ++totalConnCount, c);
					}
				}
			}
			else
			{
				totalConnCount = conns.size();
			}
			stats.add("number-of-connections", new StringBuilder().append(totalConnCount).toString());
			if( "details".equals(detail) )
				stats.add("connections", connDetails);
		}
		catch( Throwable t )
		{
			// Any failure becomes an entry in the result, so the caller always gets a collection
			// back.
			stats.add( "get-status-exception", t.getMessage() + ", (" + t.getClass().getName() + ")" );
		}
		return stats;
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException();
	}
}
