/*
 * Hands out JDBC connections for named database configurations, with one shared manager per name.
 * getInstance creates or reuses a manager whose settings come from the "db.<name>" class
 * properties. getConnection either looks up a JNDI DataSource, when a datasource setting exists,
 * or loads a driver and connects by URL; the DataSource, driver and driver properties are cached
 * on the instance after first use. Each connection handed out is tracked until it is passed to
 * close, and getStatus reports every manager's settings, cache state and open-connection count.
 */
package com.belmemex.core.db;

import com.belmemex.core.db.cachedriver.CacheDriver;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.core.util.PropertyCollection;
import com.belmemex.core.util.StringUtilities;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public
class DbConnectionManager
{
    private static Log log = LogService.getLog( DbConnectionManager.class );

    private static final String PROPERTY_DATASOURCE = "datasource";
    private static final String PROPERTY_CONTEXT_FACTORY = "contextfactory";
    private static final String PROPERTY_USERNAME = "user";
    private static final String PROPERTY_PASSWORD = "password";
    private static final String PROPERTY_DRIVER = "driver";
    private static final String PROPERTY_URL = "url";
    private static final String PROPERTY_QUERY_TIMEOUT = "query.timeout";
    /**
     * Configuration keys starting with this prefix are passed to the driver with the prefix
     * removed, e.g. "property.charSet" becomes the driver property "charSet".
     */
    private static final String PROPERTY_PREFIX = "property.";
    /**
     * Placeholders in the configured URL: the first is replaced by the app.runtime.dir system
     * property, the second by the part of the manager name after its first dot.
     */
    private static final String URL_ROOT_PATH = "{root.path}";
    private static final String URL_DBLOCATION = "{dblocation.path}";
    private static final String APP_RUNTIME_DIR = "app.runtime.dir";

    /**
     * Maps the name given to getInstance (null becomes "default"), including any suffix after a
     * dot, to its manager; it is read and written only while holding sCreateSync.
     */
    private static WeakHashMap sDbConnectionManagerList = new WeakHashMap();

    private static Object sCreateSync = new Object();

    private Properties fProperties = null;

    /**
     * Cached on the first successful JNDI lookup; getStatus can reset it to null so that the next
     * getConnection looks it up again.
     */
    private DataSource fDataSource = null;
    private Driver fDriver = null;
    /**
     * Built on the first URL connection from user, password and the "property." keys, then reused
     * for every later URL connection.
     */
    private Properties fDriverProps = null;
    /**
     * Set by the first connection that succeeds; it only limits the debug message to that first
     * connection and is reported by getStatus.
     */
    private boolean fFirstSuccessfulConnection = false;
    /**
     * -1 means the setting has not been read yet; getQueryTimeout replaces it with the parsed
     * value.
     */
    private int fQueryTimeout = -1;
    /**
     * Connections returned by getConnection and not yet passed to close; only its size is read, in
     * getStatus.
     */
    private Vector fOpenConnections = new Vector();
	// the URL overrided if it is needed
	private String overrided_url = null;
	
    /**
     * Private so that instances come only from getInstance, which caches them per name.
     */
    private
    DbConnectionManager( String name )
    {
        if( log.isDebugEnabled() )
            log.debug( "constructor(" + name + "): called" );

		// parse out the configuration name and the overrided URL if it was specified:
        if( name.indexOf( "." ) > 0){
			// A name such as "main.C:/data/db" selects configuration "main" and keeps "C:/data/db"
			// for the {dblocation.path} placeholder; a dot at position 0 is not treated as a
			// separator because the check requires an index greater than zero.
			int pos = name.indexOf( "." );
			this.overrided_url = name.substring(pos+1);
			name = name.substring( 0, pos );
		}
		
        // The override part has already been cut off, so "main.X" and "main.Y" read the same
        // "db.main" settings but are still separate managers with separate caches.
        fProperties = ClassProperties.getClassProperties( this.getClass(), "db." + name, true );
    }

    /**
     * Same as getInstance(null), which selects the "default" configuration.
     */
    public static
    DbConnectionManager getInstance()
    { return getInstance( null ); }

    /**
     * A null name means "default". The first lookup holds sCreateSync only for the map read. The second
     * lookup under sCreateSync makes sure only one instance is created per name.
     */
    public static
    DbConnectionManager getInstance( String name )
    {
        boolean debug = log.isDebugEnabled();
        
        if( name == null )
            name = "default";

        DbConnectionManager dbMgr = null;
        synchronized( sCreateSync )
        {
            dbMgr = (DbConnectionManager)sDbConnectionManagerList.get( name );
        }
        if( dbMgr != null )
            return dbMgr;
        
        synchronized( sCreateSync )
        {
            // Re-checked because another thread may have created this name between the two locked
            // blocks; without it the put below would replace that thread's manager.
            dbMgr = (DbConnectionManager)sDbConnectionManagerList.get( name );
            if( dbMgr != null )
                return dbMgr;
            
            if( debug )
                log.debug( "getInstance(" + name + "): instance does not exist, creating one" );
            
            dbMgr = new DbConnectionManager( name );
            
            if( debug )
                log.debug( "getInstance(" + name + "): returning new created instance" );
            
            // Stored under the full name as given, so "main.X" and "main" are separate entries.
            sDbConnectionManagerList.put( name, dbMgr );
        }

        return dbMgr;
    }

    private String
    getProperty( String name )
    { return fProperties.getProperty( name ); }

    int
    getQueryTimeout()
    {
        // Parsed only on the first call, with "0" used when the setting is missing; "30" is cached
        // as 30, while a negative setting such as "-5" leaves the field negative, so it is parsed
        // again on each call.
        if( fQueryTimeout < 0 )
        {
            String timeout = fProperties.getProperty( PROPERTY_QUERY_TIMEOUT, "0" );
            try
            {
                fQueryTimeout = Integer.parseInt( timeout );
            }
            catch( Exception e )
            {
                // A non-numeric value such as "abc" is logged and treated as 0, and that 0 is
                // cached.
                log.warn( "getQueryTimeout() - could not convert " + timeout + " to an int value", e );
                fQueryTimeout = 0;
            }
        }

        return fQueryTimeout;
    }

    public Connection
    getConnection( Object noop )
    throws SQLException
    {
        boolean debug = log.isDebugEnabled();
        Connection conn = null;
        
        // When a datasource name is configured, only the DataSource path is used; the url and
        // driver settings are not read.
        String dataSourceName = getProperty( PROPERTY_DATASOURCE );
        if( dataSourceName != null )
        {
            DataSource dataSource = fDataSource;

            try {
                if( dataSource == null )
                {
                    // Double-checked: the unlocked read avoids locking once the DataSource is
                    // cached, and the re-read inside the lock keeps two threads from both doing
                    // the lookup.
                    synchronized( this )
                    {
                        dataSource = fDataSource;
                        if( dataSource == null )
                        {
                            // The container-relative name "java:comp/env/<name>" is tried first,
                            // then the plain name; a failed lookup leaves fDataSource null, so
                            // later calls try again.
                            dataSource = fDataSource = getDataSource( "java:comp/env/" + dataSourceName );
                            if( dataSource == null )
                            {
                                dataSource = fDataSource = getDataSource( dataSourceName );
                            }
                            if( dataSource == null )
                            {
                                // datasource not defined
                                throw new SQLException( "could not lookup datasource " + dataSourceName );
                            }
                            dataSource = fDataSource;
                        }
                    }
                }

                // With a configured user, the connection is requested with that user and password;
                // otherwise the DataSource's no-argument getConnection is used.
                String username = getProperty( PROPERTY_USERNAME );
                if( username != null )
                {
                    conn = dataSource.getConnection( username, getProperty( PROPERTY_PASSWORD ) );
                    if( !fFirstSuccessfulConnection)
                    {
                        fFirstSuccessfulConnection = true;
                        if( debug )
                            log.debug( "getConnection(): returning Connection from DataSource with username=" + username );
                    }
                }
                else
                {
                    conn = dataSource.getConnection();
                    if( !fFirstSuccessfulConnection)
                    {
                        fFirstSuccessfulConnection = true;
                        if( debug )
                            log.debug( "getConnection(): returning Connection from DataSource without username" );
                    }
                }
                // Tracked so that getStatus can count it; returning it through close removes it
                // again.
                fOpenConnections.addElement( conn );
                return conn;
            }
            catch( Exception e )
            {
                // Every failure, including the lookup failure thrown above, is logged and rethrown
                // as an SQLException whose message carries the datasource name and the original
                // message.
                String errorMsg = "could not find or create Connection with DataSource name " + dataSourceName;
                log.error( "getConnection(): " + errorMsg, e );
                throw new SQLException( errorMsg + ", " + e.getMessage() );
            }
        }

        String url = getProperty( PROPERTY_URL );
        try {
            if( url == null )
                throw new Exception( "no url specified" );
            
			// need to apply either the root path ( {root.path} ) or the
            // database location ( {dblocation.path} )
            if( url.indexOf( URL_DBLOCATION ) > 0 ) {
				// Only one placeholder kind is replaced: {dblocation.path} takes priority, and
				// {root.path} is checked only when it is absent; either must appear after the
				// start of the URL, because the checks require an index greater than zero.
				url = StringUtilities.replace( url, URL_DBLOCATION, this.overrided_url );
			} else {
				if( url.indexOf( URL_ROOT_PATH ) > 0 ){
					String rootpath = System.getProperty( APP_RUNTIME_DIR );
					if( rootpath == null ){
						throw new Exception( "no "+APP_RUNTIME_DIR+" in the System.Properties specified" );
					}
					if( !rootpath.endsWith( File.separator ) )
						rootpath = rootpath.concat( File.separator );
					// Example: app.runtime.dir "/opt/app" gets a trailing separator on Unix, so
					// "jdbc:x:{root.path}data/db" becomes "jdbc:x:/opt/app/data/db".
					url = StringUtilities.replace( url, URL_ROOT_PATH, rootpath );
				}
			}

            String driver = getProperty( PROPERTY_DRIVER );
            if( driver == null )
                throw new Exception( "no database driver specified" );

            // The driver class is loaded only while fDriver is null; fDriver itself is read only
            // by getStatus, because the connection is opened through DriverManager.
            if( fDriver == null )
            {
                try
                {
                    if( url.indexOf( "cache") >= 0 )
                    {
                        if( debug )
                            log.debug( "getConnection(): loading CacheDriver class" );
                        // For URLs containing "cache", CacheDriver is loaded and initialized
                        // before the configured driver class.
                        Class.forName( CacheDriver.class.getName() );
                    }

                    Class.forName( driver ).newInstance();
                    // DriverManager returns the registered driver that accepts this URL; any
                    // failure in these steps is reported as "could not load driver" with only the
                    // class name in the message.
                    fDriver = DriverManager.getDriver( url );
                }
                catch( Exception ee )
                {
                    throw new Exception( "could not load driver " + driver );
                }
            }

            if( url == null )
                throw new Exception( "no database url specified" );

            Properties driverProps = fDriverProps;
            if( driverProps == null )
            {
                driverProps = new Properties();

                String prop = getProperty( PROPERTY_USERNAME );
                if( prop != null )
                    driverProps.put( PROPERTY_USERNAME, prop );

                prop = getProperty( PROPERTY_PASSWORD );
                if( prop != null )
                    driverProps.put( PROPERTY_PASSWORD, prop );

                // Only keys stored directly in fProperties are enumerated, since Properties.keys()
                // leaves out defaults; a bare "property." key trims to an empty name and is
                // skipped.
                for( Enumeration names = fProperties.keys(); names.hasMoreElements(); )
                {
                    String name = (String)names.nextElement();
                    if( !name.startsWith( PROPERTY_PREFIX ) )
                        continue;

                    String propName = name.substring( PROPERTY_PREFIX.length() ).trim();
                    if( propName.length() > 0 )
                        driverProps.put( propName, fProperties.get( name ) );
                }
                fDriverProps = driverProps;
            }

            // A null result falls through to the exception below, so callers get either a
            // connection or an SQLException naming the URL.
            conn = DriverManager.getConnection( url, driverProps );
            if( conn != null )
            {
                if( !fFirstSuccessfulConnection )
                {
                    fFirstSuccessfulConnection = true;
                    if( debug )
                        log.debug( "getConnection(): returning Connection from driver url " + url );
                }
                fOpenConnections.addElement( conn );
                return conn;
            }
            
            throw new Exception( "returned connection from driver was null" );

        }
        catch( Exception e )
        {
            String errorMsg = "could not find or create Connection with URL " + url;            
            log.error( "getConnection(): " + errorMsg, e );
            throw new SQLException( errorMsg + ", " + e.getMessage() );
        }
    }

    public void
    close( Connection con )
    {
        // Null is ignored, so callers can pass a connection that was never opened.
        if( con == null )
            return;
        
        try
        {
            // The connection is removed from tracking before closing, so one whose close throws is
            // no longer counted; the error is logged and not rethrown.
            fOpenConnections.removeElement( con );
            con.close();
        }
        catch( Throwable t )
        {
            log.error( "close() - could not close connection, " + t.getMessage(), t );
        }
    }

    private DataSource
    getDataSource( String name )
    {
        Context context = null;
        try
        {
            // Without a contextfactory setting, the default InitialContext environment is used;
            // otherwise that class is set as the initial context factory.
            String initialContextFactory = getProperty( PROPERTY_CONTEXT_FACTORY );
            if( initialContextFactory == null )
            {
                context = new InitialContext();
            }
            else
            {
                Properties props = new Properties();
                props.setProperty( Context.INITIAL_CONTEXT_FACTORY, initialContextFactory );
                context = new InitialContext( props );

                if( log.isDebugEnabled() )
                    log.debug( "getDataSource(): using InitialContextFactory " + initialContextFactory );
            }

            // Any naming or cast exception is swallowed and ends in the null return below, which
            // getConnection treats as a signal to try the next name.
            DataSource ds = (DataSource)context.lookup( name );

            if( ds != null )
            {
                if( log.isDebugEnabled() )
                    log.debug( "getDataSource(): found datasource with name " + name );
                return ds;
            }
        }
        catch( Exception e )
        {
        }
        finally
        {
            // The context is closed whether or not the lookup succeeded, and errors from closing
            // it are ignored.
            if( context != null )
            {
                try
                {
                    context.close();
                }
                catch( Exception e )
                {
                }
            }
        }

        if( log.isDebugEnabled() )
            log.debug( "getDataSource(): could not lookup datasource with name " + name );
        return null;
    }

    public PropertyCollection
    getStatus( String command )
    {
        PropertyCollection status = new PropertyCollection();
        try
        {

            // Holding sCreateSync keeps getInstance from adding managers while the map is being
            // iterated.
            synchronized( sCreateSync )
            {
            for( Iterator ii = sDbConnectionManagerList.keySet().iterator(); ii.hasNext(); )
            {
                String key = (String)ii.next();
                DbConnectionManager dbConnectionManager =
                        (DbConnectionManager)sDbConnectionManagerList.get( key );
                if( dbConnectionManager == null )
                {
                    status.add( key, "null" );
                }
                else
                {
                    PropertyCollection connMgrProps = new PropertyCollection();
                    connMgrProps.add( "first-successful-connection", "" + dbConnectionManager.fFirstSuccessfulConnection );
                    Properties props = dbConnectionManager.fProperties;

                    PropertyCollection props2 = new PropertyCollection();
                    if( props != null )
                    {

                        Enumeration names = props.keys();
                        while( names.hasMoreElements() )
                        {
                            String pName = (String)names.nextElement();
                            String pVal = props.getProperty( pName );

                            // Values whose key contains "pwd", "passwd" or "password" are replaced
                            // with "***" in the report.
                            if( ( pName.indexOf( "pwd" ) >= 0 ) || ( pName.indexOf( "passwd" ) >= 0 ) || ( pName.indexOf( "password" ) >= 0 ) )
                                pVal = "***";

                            props2.add( pName, pVal );
                        }
                    }
                    connMgrProps.add( "properties", props2 );

                    // Marks the entry for the manager on which getStatus was called.
                    if( this == dbConnectionManager )
                        connMgrProps.add( "this-object", "true" );

                    connMgrProps.add( "data-source", dbConnectionManager.fDataSource != null ? "set" : "null" );

                    // The driver entry is "null" before any URL connection, the CacheDriver's own
                    // status for that driver, or otherwise the driver class name.
                    if( dbConnectionManager.fDriver == null )
                    {
                        connMgrProps.add( "driver", "null" );
                    }
                    else if( dbConnectionManager.fDriver instanceof CacheDriver )
                    {
                        connMgrProps.add( "driver", ( (CacheDriver)dbConnectionManager.fDriver ).getStatus( command ) );
                    }
                    else
                    {
                        PropertyCollection props3 = new PropertyCollection();
                        props3.add( "class", dbConnectionManager.fDriver.getClass().getName() );
                        connMgrProps.add( "driver", props3 );
                    }

                    connMgrProps.add( "open-connections", "" + dbConnectionManager.fOpenConnections.size() );

                    status.add( key, connMgrProps );
                }
            }
            }
            if( ( fProperties != null ) && (command.startsWith("clearcache")))
            {
                if( "true".equalsIgnoreCase( fProperties.getProperty( "allowclearcache") ) )
                {
                }
            }
            // With a command starting with "cleardatasource" and allowclearcache set to "true" in
            // any case, only this manager's cached DataSource is dropped, so its next
            // getConnection repeats the JNDI lookup.
            if( ( fProperties != null ) && (command.startsWith("cleardatasource")))
            {
                if( "true".equalsIgnoreCase( fProperties.getProperty( "allowclearcache") ) )
                {
                    fDataSource = null;
                }
            }
            return status;
        }
        catch( Throwable t )
        {
            // Any error while building the report is added as an entry with its message and class
            // name, and the partly filled status is still returned.
            status.add( "get-status-exception", t.getMessage() + ", (" + t.getClass().getName() + ")" );
        }
        return status;
    }

}
