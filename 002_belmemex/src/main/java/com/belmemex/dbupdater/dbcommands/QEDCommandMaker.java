package com.belmemex.dbupdater.dbcommands;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.util.UUID;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Defines command strings and query for QED Database
 */

public class QEDCommandMaker implements ICommandMaker {
    private static final Log log = LogService.getLog(QEDCommandMaker.class);

    private Driver driver;
    private Connection con;

    private String beginScript = "";
    private String commitScript = "";
    private String rollbackScript = "";


    /**
     * Begin update in database
     *
     * @throws SQLException
     */
    public void beginUpdate() throws SQLException {

    }

    /**
     * Commit update batch to database
     *
     * @throws SQLException
     */
    public void commitUpdate() throws SQLException {

    }


    /**
     * Reverse update batch
     *
     * @throws SQLException
     */
    public void rollbackUpdate() throws SQLException {

    }


    /**
     * Create connection for database
     *
     * @param server   hostname of server
     * @param database database to connect
     * @param user     user name
     * @param password password
     * @return JDBC connection
     * @throws Exception
     */
    public Connection createConnection(String server, String database, String user, String password) throws Exception {
        // The driver is loaded by class name, and the URL is "jdbc:qed:" followed by the database
        // name only; for example, database "store" gives "jdbc:qed:store".
        driver = (Driver) Class.forName("com.quadcap.jdbc.JdbcDriver").newInstance();
        String url = "jdbc:qed:";
        url += database;
        java.util.Properties prop = new java.util.Properties();
        // Both driver options go with every connection as the string "true".
        prop.setProperty("create", "true");
        prop.setProperty("encrypt", "true");

        // The connection is kept so that getConnection returns it; before the first call here
        // getConnection returns null.
        con = driver.connect(url, prop);
        return con;
    }


    /**
     * Return JDBC connection
     *
     * @return JDBC connection
     */
    public Connection getConnection() {
        return con;
    }

    /**
     * Create command for table
     *
     * @param tableName         table name string
     * @param columns           column descriptor array
     * @param guidAsPrimaryKey  if false, a primary key is created on the guid column
     * @return array of commands including create table and create index command
     */
    public String[] createTable(String tableName, DbColumn[] columns, boolean guidAsPrimaryKey) {

        // Slot 0 is held empty so the CREATE TABLE statement comes first in the result, ahead of
        // the index commands that are added while the columns are walked; it is filled in at the
        // end.
        List cmds = new ArrayList();
        cmds.add("");
        StringBuffer sql = new StringBuffer();

        sql.append("CREATE TABLE ");
        sql.append(tableName);
        sql.append("(\n");
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {

                if (columns[i] != null) {
                    if (!sql.toString().endsWith("(\n")) {
                        sql.append(",\n");
                    }

                    sql.append(columns[i].getName());
                    sql.append(' ');
                    sql.append(getDBTypeString(columns[i].getType(), columns[i].getLength()));

                    if (columns[i].isIndexed()) {
                        // The index name must be unique, so a UUID is used for it
                        StringBuffer index = new StringBuffer();
                        // Each index command is its own array element after the CREATE TABLE, and
                        // each one starts with ";\n".
                        index.append(";\nCREATE INDEX IDX_");
                        index.append(UUID.generateUUIDHex());
                        index.append(" ON ");
                        index.append(tableName);
                        index.append('(');
                        index.append(columns[i].getName());
                        index.append(')');
                        cmds.add(index.toString());
                    }
                }
            }
        }

        if (!guidAsPrimaryKey) {
            // Create PK on the guid column
            sql.append(",\nPRIMARY KEY (");
            // The primary key names this fixed column, so the table must have a column with
            // exactly this name or the statement is rejected.
            sql.append("ia_00000000000000000000000000000001");
            sql.append(')');
        }
        sql.append(')');
        // This replaces the placeholder, so the result always holds at least the CREATE TABLE
        // statement, even for null or empty columns.
        cmds.set(0, sql.toString());

        return (String[]) cmds.toArray(new String[0]);
    }

    /**
     * Drop table command
     *
     * @param tableName  table name
     * @return drop table command
     */
    public String dropTable(String tableName) {
        return "DROP TABLE " + tableName;
    }


    /**
     * Rename table command
     *
     * @param sourceTableName original table name
     * @param targetTableName new table name
     * @return rename command
     */
    public String renameTable(String sourceTableName, String targetTableName) {
        return "ALTER TABLE " + sourceTableName + " RENAME TO " + targetTableName;
    }


    /**
     * Create command for select ... into table command
     *
     * @param sourceTable   source table name
     * @param targetTable   target table name
     * @param columns       column descriptor array
     * @return never returns, not supported for QED
     */
    public String selectInto(String sourceTable, String targetTable, DbColumn[] columns) {
        // This always throws; callers must not use select into with QED.
        throw new RuntimeException("unimplemented");
    }


    /**
     * Create command for insert into table select ... from table command
     *
     * @param sourceTable    source table name
     * @param targetTable    target table name
     * @param columns          column descriptor array
     * @param withoutIa_guid   passed on to fillAttrs
     * @return insert command
     */
    public String insertInto(String sourceTable, String targetTable, DbColumn[] columns, boolean withoutIa_guid) {
        // The same name list is used for target and source, so every column must exist under the
        // same name in both tables. Null or empty columns give "INSERT INTO t () SELECT  FROM s".
        String strAttrList = fillAttrs(columns, withoutIa_guid);
        return "INSERT INTO " + targetTable + " (" + strAttrList + ")" + " \nSELECT " + strAttrList + " \nFROM " + sourceTable;
    }


    /**
     * Create command for insert into table select ... from table command
     *
     * @param sourceTable    source table name
     * @param targetTable    target table name
     * @param targetColumns    target column descriptor array
     * @param columns          source column descriptor array
     * @param withoutIa_guid   passed on to fillAttrs
     * @return insert command
     */
    public String insertInto(String sourceTable, String targetTable, DbColumn[] targetColumns, DbColumn[] columns, boolean withoutIa_guid) {
        // The two lists are matched by position, so targetColumns and columns must have the same
        // count and order.
        String strAttrList = fillAttrs(targetColumns, withoutIa_guid);
        String strAttrListSource = fillAttrs(columns, withoutIa_guid);
        return "INSERT INTO " + targetTable + " (" + strAttrList + ")" + " SELECT " + strAttrListSource + " \nFROM " + sourceTable;
    }


    /**
     * Build a comma separated list of the column names
     *
     * @param columns        column descriptor array
     * @param withoutIa_guid unused, all columns are listed
     * @return string for attribute command
     */
    private String fillAttrs(DbColumn[] columns, boolean withoutIa_guid) {
        // Null or empty input gives "". Every element must be non-null, because each one's name is
        // read. For columns a and b the result is "a, b".
        String strAttrList = "";
        if (columns == null || columns.length == 0)
            return strAttrList;

        for (int i = 0; i < columns.length; i++) {
            if (i != 0) {
                strAttrList = strAttrList + ", ";
            }
            strAttrList = strAttrList + columns[i].getName();
        }

        return strAttrList;
    }



    /**
     * Create command for select cast ... from table command
     *
     * @param sourceTableName original table name
     * @param columns         column descriptor array
     * @return select command
     */
    public String selectCast(String sourceTableName, DbColumn[] columns) {
        // With no columns, every column is selected without a cast.
        if (columns == null || columns.length == 0) {
            return "SELECT * \nFROM " + sourceTableName;

        } else {
            String sql = "SELECT ";
            for (int i = 0; i < columns.length; i++) {
                if (i != 0) {
                    sql = sql + ", ";
                }
                // For a STRING column x of length 50 this adds "CAST(x AS  varchar(50))". The
                // select list keeps the order of columns.
                sql = sql + "CAST(" + columns[i].getName() + " AS  " + getDBTypeString(columns[i].getType(), columns[i].getLength()) + ")";
            }
            sql = sql + "\nFROM " + sourceTableName;
            return sql;
        }
    }


    /**
     * Create sql command for select table
     *
     * @param spaceTableName source table name
     * @param columns        table column descriptor
     * @param withoutIa_guid If true no "ia_guid" column
     * @return never returns, not supported for QED
     */
    public String selectQuery(String spaceTableName, DbColumn[] columns, boolean withoutIa_guid) {
        throw new RuntimeException("unimplemented");
    }

    /**
     * Get QED type string for Belmemex type
     *
     * @param type  type descriptor object
     * @param length max length of type
     *
     * @return database type string for specified belmemex type
     */
    public String getDBTypeString(TypeDescriptor type, int length) {
        // Types are matched by name, and type must not be null. A type with no branch gives "",
        // which yields an invalid column definition in createTable.
        String typeStr = "";

        if (type.getName().equals(TypeDescriptor.BOOLEAN.getName())) {
            typeStr = "bit";
        }

        else if (type.getName().equals(TypeDescriptor.DATE.getName())) {
            typeStr = "timestamp";
        }

        else if (type.getName().equals(TypeDescriptor.DATETIME.getName())) {
            typeStr = "timestamp";
        }

        else if (type.getName().equals(TypeDescriptor.EMAIL.getName())) {
            // Only EMAIL, LONGTEXT, STRING, URL and OBJECTID use length; for example, STRING with
            // 80 gives "varchar(80)".
            typeStr = "varchar(" + new Integer(length).toString() + ")";
        }

        else if (type.getName().equals(TypeDescriptor.ENUM.getName())) {
            // ENUM, IMAGE and LONGBINARY have fixed sizes, and length is ignored for them.
            typeStr = "varchar(255)";
        }

        else if (type.getName().equals(TypeDescriptor.FLOAT.getName())) {
            typeStr = "float";
        }

        else if (type.getName().equals(TypeDescriptor.IMAGE.getName())) {
            typeStr = "varchar(2048)";
        }

        else if (type.getName().equals(TypeDescriptor.INTEGER.getName())) {
            typeStr = "int";
        }

        else if (type.getName().equals(TypeDescriptor.LONGBINARY.getName())) {
            typeStr = "varchar(2048)";
        }

        else if (type.getName().equals(TypeDescriptor.LONGTEXT.getName())) {
            // For example, length 4000 gives "clob(4000)".
            typeStr = "clob(" + new Integer(length).toString() + ")";
        }

        else if (type.getName().equals(TypeDescriptor.STRING.getName())) {
            typeStr = "varchar(" + new Integer(length).toString() + ")";
        }

        else if (type.getName().equals(TypeDescriptor.URL.getName())) {
            typeStr = "varchar(" + new Integer(length).toString() + ")";
        }

        else if (type.getName().equals(TypeDescriptor.OBJECTID.getName())) {
            typeStr = "varchar(" + new Integer(length).toString() + ")";
        }

        return typeStr;
    }


    /**
     * Convert sql database datatype to a JDBC type code
     *
     * @param typeStr Type string
     * @return The java.sql.Types code, 0 if unknown
     */
    public int getDBType(String typeStr) {
        // Matching ignores case but needs the bare type name: "varchar(50)" falls through to
        // Types.NULL. A null typeStr throws.
        typeStr = typeStr.toLowerCase();
        if (typeStr.equals("int")) {
            return java.sql.Types.INTEGER;
        } else if (typeStr.equals("float")) {
            return java.sql.Types.FLOAT;
        } else if (typeStr.equals("varchar")) {
            return java.sql.Types.VARCHAR;
        } else if (typeStr.equals("bit")) {
            // A bit column reports as INTEGER, not BIT, so a boolean column reads back as an
            // integer type.
            return java.sql.Types.INTEGER;
        } else if (typeStr.equals("timestamp")) {
            return java.sql.Types.TIMESTAMP;
        } else if(typeStr.equals("clob")){
            // clob maps to LONGVARCHAR, the same family that getOjbColumnType gives LONGTEXT
            // ("longvarchar").
            return java.sql.Types.LONGVARCHAR;
        } else if (typeStr.equals("char")) {
            return java.sql.Types.CHAR;
        } else {
            return java.sql.Types.NULL;
        }
    }

    /**
     * Check length type
     *
     * @param typeStr
     * @param length
     * @return length
     */
    public int checkLength(String typeStr, int length) {
        // A length of 0 means the type carries no length. varchar and every unlisted name, such as
        // clob, char or timestamp, keep the given length.
        typeStr = typeStr.toLowerCase();
        if (typeStr.equals("int")) {
            return 0;
        } else if (typeStr.equals("float")) {
            return 0;
        } else if (typeStr.equals("varchar")) {
            return length;
        } else if (typeStr.equals("bit")) {
            return 0;
        } else if (typeStr.equals("boolean")) {
            return 0;
        } else if (typeStr.equals("datetime")) {
            return 0;
        } else if (typeStr.equals("text")) {
            return 0;
        } else if (typeStr.equals("image")) {
            return 0;
        } else {
            return length;
        }
    }


    /**
     * OJB uses a sequence table. This method returns an Sql command which can be executed in order 
     * to create the OJB_HL_SEQ table required by OJB
     * @return the SQL command to create the OJB_HL_SEQ table
     */
    public String createSequenceTable() {          
        // This is a fixed statement. The table name and columns do not depend on any input.
        return "CREATE TABLE OJB_HL_SEQ(TABLENAME VARCHAR(175) NOT NULL,FIELDNAME VARCHAR(70) NOT NULL,MAX_KEY INT,GRAB_SIZE INT,VERSION INT,CONSTRAINT OJB_HL_SEQ_PK PRIMARY KEY(TABLENAME,FIELDNAME))";
    }



    /**
     * Get data type
     *
     * @param type  TypeDescriptor object
     *
     * @return column type
     */
    public String getOjbColumnType(TypeDescriptor type) {
        // getJavaType is read before any branch, so type must not be null. DATE, DATETIME and
        // LONGTEXT are matched on the descriptor before the Java class is checked. A class with no
        // branch gives null.
        Class clazz = type.getJavaType();
        String columnType = null;

        if (type.equals(TypeDescriptor.DATE)) {
            columnType = "timestamp";
        } else if (type.equals(TypeDescriptor.DATETIME)) {
            columnType = "timestamp";
        } else if (type.equals(TypeDescriptor.LONGTEXT)) {
            columnType = "longvarchar";
        } else if (clazz.equals(ObjectId.class)) {
            columnType = "varchar";
        } else if (clazz.equals(LongBinaryItem.class)) {
            columnType = "varchar";
        } else if (clazz.equals(Character.class)) {
            columnType = "char";
        } else if (clazz.equals(java.lang.Short.class)) {
            columnType = "smallint";
        } else if (clazz.equals(java.lang.Integer.class)) {
            columnType = "integer";
        } else if (clazz.equals(java.lang.Long.class)) {
            columnType = "bigint";
        } else if (clazz.equals(java.lang.Byte.class)) {
            columnType = "tinyint";
        } else if (clazz.equals(java.lang.Float.class)) {
            columnType = "real";
        } else if (clazz.equals(java.lang.Double.class)) {
            columnType = "float";
        } else if (clazz.equals(String.class)) {
            columnType = "varchar";
        } else if (clazz.equals(BigDecimal.class)) {
            columnType = "decimal";
        } else if (clazz.equals(Boolean.class)) {
            columnType = "bit";
        } else if (clazz.equals(Character.class)) {
            columnType = "char";
        }

        return columnType;
    }

    /**
     * Get tables in database
     *
     * @param dbCon  JDBC connection
     * @return table name list
     */
    public ResultSet getTablesInDB(Connection dbCon)
    {

        // If reading the metadata fails, the error is only logged and null is returned, so callers
        // must check for null. The ResultSet is left open for the caller to close.
        ResultSet rsTable = null;
        try {
            DatabaseMetaData dbmd = dbCon.getMetaData();
            rsTable = dbmd.getTables(null, null, "%", new String[]{"TABLE"});

        } catch (SQLException e) {
            log.error("getTablesInDB()",e);
        }
        return rsTable;
    }

    /**
     * Get columns in a table
     *
     * @param dbCon  JDBC connection
     * @param tableName  table name
     * @return column data for a table
     */
    public ArrayList getColumns(Connection dbCon, String tableName)
    {
        ArrayList columnList = new ArrayList();
        String columnName = null;
        try
        {
            DatabaseMetaData dbmd = dbCon.getMetaData();
            // tableName is a JDBC pattern, so "_" and "%" in it act as wildcards. Positions 4 to 7
            // are COLUMN_NAME, DATA_TYPE, TYPE_NAME and COLUMN_SIZE. Each entry is the list [name,
            // Integer type, type name, Integer size].
            ResultSet rs = dbmd.getColumns(null, null, tableName, "%");
            try {
            while(rs.next())
            {
                ArrayList column = new ArrayList();
                columnName = rs.getString(4);
                int type = rs.getInt(5);
                String typeName = rs.getString(6);
                int size = rs.getInt(7);

                column.add(columnName);
                column.add(new Integer(type));
                column.add(typeName);
                column.add(new Integer(size));

                columnList.add(column);

            }
            } finally {
                rs.close();
            }
        }catch(SQLException e)
        {
            // On failure, whatever columns were read so far are returned instead of an error.
            log.error("getColumns()",e);
        }

        return columnList;

    }

}
