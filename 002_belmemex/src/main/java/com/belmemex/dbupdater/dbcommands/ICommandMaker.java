package com.belmemex.dbupdater.dbcommands;

import com.belmemex.repository.TypeDescriptor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Interface for commands with database.
 */
public interface ICommandMaker {
    /**
     * Start to update.
     *
     * @throws SQLException error
     */
    void beginUpdate() throws SQLException;

    /**
     * Commit the update.
     *
     * @throws SQLException error
     */
    void commitUpdate() throws SQLException;

    /**
     * Roll back update.
     *
     * @throws SQLException error
     */
    void rollbackUpdate() throws SQLException;

    /**
     * Create connection to database.
     *
     * @param server   server
     * @param database database
     * @param username username
     * @param password password
     * @return connection
     * @throws Exception error
     */
    Connection createConnection(String server, String database, String username, String password) throws Exception;

    /**
     * Returns the current database connection.
     *
     * @return connection
     */
    Connection getConnection();

    /**
     * @param tableName  get table name
     * @param attrs      attribute list
     * @param hasPK      whether the columns form the primary key
     * @return statements
     */
    String[] createTable(String tableName, DbColumn[] attrs, boolean hasPK);

    /**
     * @param tableName get table name
     * @return statement
     */
    String dropTable(String tableName);

    /**
     * @param tableName    table
     * @param newTableName new table name
     * @return table
     */
    String renameTable(String tableName, String newTableName);

    /**
     * @param tableName get table name
     * @param newTable  newtable
     * @param attrs     list
     * @return newTable
     */
    String selectInto(String tableName, String newTable, DbColumn[] attrs);

    /**
     * @param sourceName list
     * @param targetName to list
     * @param fields     list atr
     * @param isId       is ID
     * @return new statement
     */
    String insertInto(String sourceName, String targetName, DbColumn[] fields, boolean isId);

    /**
     * @param sourceName list
     * @param targetName to list
     * @param sourceAttr list attr
     * @param targetAttr to attr
     * @param isStructure is structure
     * @return new statement
     */
    String insertInto(String sourceName, String targetName, DbColumn[] sourceAttr,
                      DbColumn[] targetAttr, boolean isStructure);

    /**
     * @param tableName get tablename
     * @param attrs     list
     * @return statement
     */
    String selectCast(String tableName, DbColumn[] attrs);

    /**
     * @param tableName get table name
     * @param attrs     list attributes
     * @param isEmpty   is empty
     * @return statement
     */
    String selectQuery(String tableName, DbColumn[] attrs, boolean isEmpty);

    /**
     * @param type   get type
     * @param length get length
     * @return statement
     */
    String getDBTypeString(TypeDescriptor type, int length);

    /**
     * @param dbtype get dbtype
     * @return dbtype
     */
    int getDBType(String dbtype);

    /**
     * @param dbtype get DB type
     * @param length get length
     * @return dbtype
     */
    int checkLength(String dbtype, int length);

    /**
     * @return SequenceTable
     */
    String createSequenceTable();

    /**
     * @param type get type
     * @return type
     */
    String getOjbColumnType(TypeDescriptor type);

    /**
     * @param con get connection
     * @return resultSet tables in DB
     */
    ResultSet getTablesInDB(Connection con);

    /**
     * @param con   get Connection
     * @param table get table
     * @return arrayList columns
     */
    ArrayList getColumns(Connection con, String table);
}
