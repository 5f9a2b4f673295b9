/*
 * Manages one shared static JDBC connection to an embedded Derby database. The database location
 * and user name come from ObjectManagerFactory class properties read once at class load.
 * getDerbyEmbeddedConnection opens the connection on demand with auto-commit off, using the
 * current personal user's password, and reopens it after it is closed. commit, rollback and close
 * act on that same connection, so commit and rollback need getDerbyEmbeddedConnection to have run
 * first.
 */
package com.belmemex.workplace.services.im.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.core.util.StringUtilities;
import com.belmemex.database.Personal;
import com.belmemex.objectmanager.ObjectManagerFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionUtils {
    private static Connection conn;


    /**
     * Prefix under which ObjectManagerFactory's class properties are looked up.
     */
    public static final String DB_PROPERTIES_PREFIX = "ObjectManagerFactory";

    static String dbUser;

    static String dbPersUrl;

    private static final Log log = LogService.getLog(ConnectionUtils.class);

    static {
        // Any failure here is only printed; dbPersUrl can then stay null, and
        // getDerbyEmbeddedConnection turns that into an SQLException.
        try {
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
            ClassProperties props = ClassProperties.getClassProperties(ObjectManagerFactory.class, DB_PROPERTIES_PREFIX, true);
            String runtimeDir = null;
            // When the first lookup returns no properties, the same lookup is repeated and the
            // working directory becomes the runtime root.
            if (props.isEmpty()) {
                props = ClassProperties.getClassProperties(ObjectManagerFactory.class, DB_PROPERTIES_PREFIX, true);
                runtimeDir = System.getProperty("user.dir");
            } else {
                runtimeDir = props.getProperty("app.runtime.dir");
            }
            // The system property app.runtime.dir is the last fallback; with no root at all,
            // initialization stops here.
            if (runtimeDir == null) {
                runtimeDir = System.getProperty("app.runtime.dir");
            }

            if (runtimeDir == null) {
                throw new IllegalArgumentException("Argument defaultInstancePath is null!");
            }

            // Extract personal db path
            dbPersUrl = props.getProperty("database.personal.location");
            // A missing or empty location aborts initialization, so the code below works only with
            // a non-empty value.
            if (dbPersUrl == null || "".equals(dbPersUrl)) {
                throw new IllegalArgumentException("Argument database.personal.location can not be null or empty!");
            }
            if (dbPersUrl == null && dbPersUrl.equals("")) {
                dbPersUrl = runtimeDir + File.separator + "data" + File.separator + "personal";
            } else {
                // A path starting with '/' is taken relative to the runtime root; for example,
                // root /opt/app with /data/personal gives /opt/app/data/personal on Unix. Other
                // paths are kept as given, with '/' switched to the platform separator.
                if (dbPersUrl.charAt(0) == '/') {
                    dbPersUrl = runtimeDir + dbPersUrl.replace('/', File.separatorChar);
                } else {
                    dbPersUrl = dbPersUrl.replace('/', File.separatorChar);
                }
            }
            // Collapses a doubled slash, such as one produced when the runtime root already ends
            // with '/'.
            dbPersUrl = StringUtilities.replace(dbPersUrl, "//", "/");

            dbUser = props.getProperty("database.personal.userName");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static Connection getDerbyEmbeddedConnection() throws SQLException {
        //TODO Use existiong pin message from settings section instead
        if (conn == null || conn.isClosed()) {
            // A null or closed connection is replaced, but only when a database location was
            // configured.
            if (dbPersUrl == null) throw new SQLException("Database location is not configured");
            String connectionURL = "jdbc:derby:" + dbPersUrl;
            // The password is read from the personal user every time a connection is opened.
            final String dbPin = Personal.getConnection().getUser().getPassword();
            conn = DriverManager.getConnection(connectionURL, dbUser, dbPin);
            // With auto-commit off, writes made through this connection last only once commit is
            // called.
            conn.setAutoCommit(false);
        }
        return conn;
    }

    /**
     * Throws NullPointerException if no connection was ever opened; on a closed connection it only
     * logs a warning.
     */
    public static void commit() throws Exception {
        //TODO sync !! sync !!
        if (!conn.isClosed()) {
            conn.commit();
        } else {
            log.warn("The system try to commin the closed connection. No current connection");
        }
    }

    /**
     * Undoes everything since the last commit on the shared connection; it needs a connection to
     * have been opened.
     */
    public static void rollback() throws Exception {
        conn.rollback();
    }


    /**
     * Close errors are logged, not thrown; conn keeps its reference, so the next
     * getDerbyEmbeddedConnection finds it closed and opens a new one.
     */
    public static void close() {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            log.warn(e.toString());
        }
    }

}
