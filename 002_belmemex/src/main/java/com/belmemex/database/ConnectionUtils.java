/*
 * Holds one shared, lazily opened embedded Derby connection for the personal database. A static
 * initializer loads the Derby driver, then reads the database location and user name from the
 * ObjectManagerFactory class properties and resolves the location against a runtime directory.
 * getDerbyEmbeddedConnection reuses the cached connection or opens a new one with auto-commit off.
 * Work done on it stays open until commit or rollback is called; both act on that same static
 * connection, so a connection must be obtained before either is called.
 */
package com.belmemex.database;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.core.util.StringUtilities;
import com.belmemex.objectmanager.ObjectManagerFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionUtils {

    /**
     * Single connection shared by every caller in the process; it is replaced only when it is null
     * or has been closed.
     */
    private static Connection conn;
    public static final String DB_PROPERTIES_PREFIX = "ObjectManagerFactory";
    static String dbUser;
    static String dbPersUrl;

    private static final Log log = LogService.getLog(ConnectionUtils.class);

    static {
        // Any failure here is only printed. dbPersUrl or dbUser can then stay null, and
        // getDerbyEmbeddedConnection refuses to connect while dbPersUrl is null.
        try {
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();

            ClassProperties properties = ClassProperties.getClassProperties(ObjectManagerFactory.class, DB_PROPERTIES_PREFIX, true);
            String runtimeDir = null;

            if (properties.isEmpty()) {
                properties = ClassProperties.getClassProperties(ObjectManagerFactory.class, DB_PROPERTIES_PREFIX, true);
                // When no properties are found, the JVM working directory becomes the runtime
                // directory.
                runtimeDir = System.getProperty("user.dir");
            }

            else runtimeDir = properties.getProperty("app.runtime.dir");
            // The system property app.runtime.dir is the fallback when the properties give no
            // runtime directory.
            if (runtimeDir==null) runtimeDir = System.getProperty("app.runtime.dir");

            if (runtimeDir==null) throw new IllegalArgumentException("Argument defaultInstancePath is null!");

            dbPersUrl = properties.getProperty("database.personal.location");

            if (dbPersUrl==null || "".equals(dbPersUrl)) throw new IllegalArgumentException("Argument database.personal.location can not be null or empty!");

            if (dbPersUrl == null || dbPersUrl.equals(""))
                dbPersUrl= runtimeDir + File.separator + "data" + File.separator + "personal";

            else if (dbPersUrl.charAt(0) == '/')
                dbPersUrl= runtimeDir + dbPersUrl.replace('/', File.separatorChar);

            else
                dbPersUrl = dbPersUrl.replace('/', File.separatorChar);


            // Collapses doubled slashes left by joining, e.g. runtimeDir "/app/" plus "/data"
            // gives "/app//data", which becomes "/app/data".
            dbPersUrl = StringUtilities.replace(dbPersUrl, "//", "/");

            dbUser = properties.getProperty("database.personal.userName");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static Connection getDerbyEmbeddedConnection() throws SQLException {

        // A closed connection is replaced by a fresh one, so callers after close() get a new
        // connection and a new transaction.
        if (conn==null || conn.isClosed()) {
            if (dbPersUrl == null) throw new SQLException("Database location is not configured");
            String dbPersUrlAdd = "jdbc:derby:"+dbPersUrl;
            String userName = dbUser;

            // The password is read from the ObjectManagerFactory db properties on each connect; it
            // is not kept in a static field.
            String dbPassword = (String) ObjectManagerFactory.getDbProperties().get("database.personal.password");

            conn = DriverManager.getConnection(dbPersUrlAdd, userName, dbPassword);
            // With auto-commit off every statement joins a transaction that only commit() or
            // rollback() ends; TransactionManager calls them at its outermost level.
            conn.setAutoCommit(false);
        }


        return conn;

    }

    public static void commit() throws Exception{
        // Committing a closed connection is only logged, not thrown.
        if (!conn.isClosed()) conn.commit();
        else {
            log.warn("The system try to commin the closed connection. No current connection");
        }
    }

    public static void rollback() throws Exception{
        conn.rollback();
    }

    public static void close() {
        try {
            // Errors while closing are logged as a warning and swallowed.
            if (conn!=null) conn.close();
        }
        catch (Exception e) {
            log.warn(e.toString());
        }
    }


}
