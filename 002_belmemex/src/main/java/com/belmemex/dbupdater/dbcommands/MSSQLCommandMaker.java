/*
 * Builds Microsoft SQL Server statements for a database updater and runs backup, commit and
 * restore scripts on the connection it opens. createConnection must run first: it loads the
 * driver, stores the connection and prefixes each script with USE for the named database.
 * beginUpdate, commitUpdate and rollbackUpdate all run on that stored connection. beginUpdate
 * copies the ic_ and ir_ tables into upd_ backups; commitUpdate then drops the backups, or
 * rollbackUpdate restores them. Apart from getConnection, the other methods build SQL text or map
 * type names from DbColumn arrays and TypeDescriptor values, or read table and column metadata
 * from a connection passed in.
 */
package com.belmemex.dbupdater.dbcommands;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.TypeDescriptor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Properties;

public class MSSQLCommandMaker implements ICommandMaker {

    /** Logging failures */
    private static final Log log = LogService.getLog(MSSQLCommandMaker.class);

    /**
     * Set by createConnection to the loaded SQL Server driver.
     */
    private Driver driver;

    /**
     * Set by createConnection; null until then, so the update methods and getConnection need that
     * call first.
     */
    private Connection con;

    /**
     * Backs up every table whose name matches LIKE 'ic_%' or 'ir_%' (in LIKE, _ matches any one
     * character) that has no upd_ twin yet. Each pass picks one such table and copies it with
     * SELECT INTO upd_<name>. The new twin removes that table from the next check, so the loop
     * ends. Tables that already have a twin are skipped, so a rerun copies only new tables.
     */
    private String beginScript = "\n" +
            "DECLARE @tablename varchar(1024) \n" +
            "WHILE EXISTS(SELECT ist.* FROM INFORMATION_SCHEMA.TABLES ist \n" +
            "WHERE (TABLE_NAME LIKE 'ic_%' OR TABLE_NAME LIKE 'ir_%') \n" +
            "AND NOT EXISTS (SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE \n" +
            "TABLE_NAME = 'upd_' + ist.TABLE_NAME)) \n" +
            "BEGIN \n" +
            "DECLARE @newtablename varchar(1024) \n" +
            "SELECT @tablename = (SELECT TOP 1 TABLE_NAME FROM INFORMATION_SCHEMA.TABLES ist \n" +
            "WHERE (TABLE_NAME LIKE 'ic_%' OR TABLE_NAME LIKE 'ir_%') \n" +
            "AND NOT EXISTS (SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE \n" +
            "TABLE_NAME = 'upd_' + ist.TABLE_NAME)) \n" +
            "SELECT @newtablename = ('upd_' + @tablename) \n" +
            "EXEC('SELECT * INTO ' + @newtablename + ' FROM ' + @tablename) \n" +
            "END";

    /**
     * Drops every table matching 'upd_%', one per loop pass, until none is left.
     */
    private String commitScript = "\n" +
            "DECLARE @tablename varchar(1024) \n" +
            "WHILE EXISTS(SELECT * FROM INFORMATION_SCHEMA.TABLES \n" +
            "WHERE TABLE_NAME LIKE 'upd_%') \n" +
            "BEGIN \n" +
            "SELECT @tablename = (SELECT TOP 1 TABLE_NAME FROM INFORMATION_SCHEMA.TABLES \n" +
            "WHERE TABLE_NAME LIKE 'upd_%') \n" +
            "EXEC('DROP TABLE ' + @tablename) \n" +
            "END";

    /**
     * Drops every ic_%/ir_% table, including any that have no backup, then renames each upd_ table
     * back by removing its first four characters. Example: upd_ic_item has length 11, so
     * SUBSTRING(name, 5, 7) gives ic_item. The renamed table no longer matches 'upd_%', so the
     * second loop ends.
     */
    private String rollbackScript = "\n" +
            "DECLARE @tablename varchar(1024) \n" +
            "DECLARE @newtablename varchar(1024) \n" +
            "WHILE EXISTS(SELECT ist.* FROM INFORMATION_SCHEMA.TABLES ist \n" +
            "WHERE TABLE_NAME LIKE 'ic_%' OR TABLE_NAME LIKE 'ir_%') \n" +
            "BEGIN \n" +
            "SELECT @tablename = (SELECT TOP 1 TABLE_NAME FROM INFORMATION_SCHEMA.TABLES ist \n" +
            "WHERE TABLE_NAME LIKE 'ic_%' OR TABLE_NAME LIKE 'ir_%') \n" +
            "EXEC('DROP TABLE ' + @tablename) \n" +
            "END \n" +
            "WHILE EXISTS(SELECT * FROM INFORMATION_SCHEMA.TABLES \n" +
            "WHERE TABLE_NAME LIKE 'upd_%') \n" +
            "BEGIN \n" +
            "SELECT @tablename = (SELECT TOP 1 TABLE_NAME FROM INFORMATION_SCHEMA.TABLES \n" +
            "WHERE TABLE_NAME LIKE 'upd_%') \n" +
            "SELECT @newtablename = SUBSTRING(@tablename, 5, LEN(@tablename)-4) \n" +
            "EXEC sp_rename @tablename, @newtablename \n" +
            "END";

	/**
	 * Turns autocommit on so each table copy in the script is committed as it runs. Needs
	 * createConnection to have set con.
	 */
	public void beginUpdate() throws SQLException {
        con.setAutoCommit(true);
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(beginScript);
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Runs on the stored connection with whatever autocommit state beginUpdate left. Once the
     * backups are dropped, rollbackUpdate has nothing to restore.
     */
    public void commitUpdate() throws SQLException {
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(commitScript);
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Only useful after beginUpdate and before commitUpdate, while the upd_ backups still exist.
     */
    public void rollbackUpdate() throws SQLException {
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(rollbackScript);
        }
        finally {
            stmt.close();
        }
    }

    public Connection createConnection(String dbhost, String dbname,
                                              String dbuser, String dbpass)
            throws Exception {
        // The port 1433 is fixed, and the user and password go into the URL instead of the
        // Properties object, which is left empty.
        driver = (Driver)(Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver").newInstance());
        String dbURL = new StringBuilder("jdbc:microsoft:sqlserver://")
                .append(dbhost).append(":1433").append(";DatabaseName=").append(dbname)
                .append(";User=").append(dbuser).append(";Password=").append(dbpass).append(";SelectMethod=cursor").toString();

        con = driver.connect(dbURL, new Properties());

        // Prepends USE <dbname> to each script in place, so every further call adds another USE
        // prefix in front of the earlier one.
        beginScript = new StringBuilder("USE ").append(dbname).append(" ").append(beginScript).toString();
        commitScript = new StringBuilder("USE ").append(dbname).append(" ").append(commitScript).toString();
        rollbackScript = new StringBuilder("USE ").append(dbname).append(" ").append(rollbackScript).toString();

        return con;
    }

    public Connection getConnection() {
        return con;
    }

    /**
     * Returns a single statement that also holds the index commands. Example: table t with columns
     * a INTEGER and b STRING length 50, where b is indexed, and createCompKey true, gives "CREATE
     * TABLE dbo.t(\na int, \nb nvarchar (50), \nPRIMARY KEY(a, b)) \nCREATE NONCLUSTERED INDEX b
     * ON t(b) ". Null entries in columns are skipped.
     */
    public String[] createTable(String tableName, DbColumn[] columns, boolean createCompKey) {
        String createStatement = new StringBuilder("CREATE TABLE ")
                .append("dbo").append(".").append(tableName).append("(\n")
                .toString();
        String createIndices = "";
        String pkcolumns = "";
        if(columns != null && columns.length != 0){
            for(int i=0; i<columns.length; i++){
                if(columns[i] != null){
                    //fills primary key list
                    if(pkcolumns.length() == 0){
                        pkcolumns += columns[i].getName();
                    }
                    else {
                        pkcolumns += new StringBuilder(", ").append(columns[i].getName()).toString();
                    }
                    // Each column definition ends with a comma, so a PRIMARY KEY clause must
                    // follow to close the list.
                    createStatement += new StringBuilder(columns[i].getName()).append(" ").append(getDBTypeString(columns[i].getType(), columns[i].getLength()))
                        .append(", \n").toString();
                    if(columns[i].isIndexed()){
                        // Each index is named after its column and is appended after the CREATE
                        // TABLE text, so it runs in the same batch.
                        createIndices += new StringBuilder(" \nCREATE NONCLUSTERED INDEX ").append(columns[i].getName()).append(" ON ").append(tableName)
                            .append("(").append(columns[i].getName()).append(") ").toString();
                    }
                }
            }
        }
        //composite key over all columns
        if(createCompKey) {
            //creates the primary key if necessary
            if(pkcolumns != ""){
                createStatement += new StringBuilder("PRIMARY KEY(")
                    .append(pkcolumns).append(")").toString();
            }
        }
        else {
            //otherwise the fixed identity column is the primary key
            createStatement += "PRIMARY KEY(ia_00000000000000000000000000000001)";
        }

        createStatement += ")" + createIndices;
        String[] statements = new String[1];
        statements[0] = createStatement;
        return statements;
    }

    public String dropTable(String tableName) {
        return new StringBuilder("DROP TABLE ").append("dbo").append(".").append(tableName).toString();
    }

    /**
     * Builds a call to the sp_rename procedure with both names wrapped in single quotes.
     */
    public String renameTable(String oldName, String newName) {
        return new StringBuilder("EXEC sp_rename '").append(oldName).append("', '").append(newName).append("'").toString();
    }

    /**
     * Null or empty columns copy every column. Example: columns {a, b}, from x, to y gives "SELECT
     * a, b \nINTO y \nFROM x".
     */
    public String selectInto(String from, String to, DbColumn[] columns) {
        String sql = "SELECT ";

        if(columns == null || columns.length == 0){
            sql += "* ";
        }
        else {
            for(int i=0; i<columns.length; i++){
                if(i != 0) sql += ", ";
                sql += columns[i].getName();
            }
        }

        sql += " \nINTO ";
        sql += to;
        sql += " \nFROM ";
        sql += from;

        return sql;
    }

    /**
     * Uses the same column list for the target and the SELECT, so every named column must exist
     * under that name in both tables.
     */
    public String insertInto(String from, String to, DbColumn[] columns, boolean omitLeadingComma) {

        String strAttrs = fillAttrs(columns, omitLeadingComma);

        String sql = "INSERT INTO ";
        sql += to;
        sql += " (";
        sql += strAttrs;
        sql += ") \n";
        sql += "SELECT ";
        sql += strAttrs;
        sql += " \nFROM ";
        sql += from;

        return sql;
    }

    /**
     * Pairs columns by position: the n-th entry of fromColumns fills the n-th entry of toColumns,
     * so both arrays need the same length and order.
     */
    public String insertInto(String from, String to, DbColumn[] toColumns, DbColumn[] fromColumns, boolean omitLeadingComma) {

        String strToAttrs = fillAttrs(toColumns, omitLeadingComma);
        String strFromAttrs = fillAttrs(fromColumns, omitLeadingComma);

        String sql = "INSERT INTO ";
        sql += to;
        sql += " (";
        sql += strToAttrs;
        sql += ") SELECT ";
        sql += strFromAttrs;
        sql += " \nFROM ";
        sql += from;

        return sql;
    }

    /**
     * Returns "" for null or empty input. Example: columns {a, b} give "a, b"; omitLeadingComma
     * is not used, the list never starts with a comma.
     */
    private String fillAttrs(DbColumn[] columns, boolean omitLeadingComma) {
        String attrs = "";
        if(columns == null || columns.length == 0) {
            return attrs;
        }
        else {
            for(int i=0; i<columns.length; i++){
                if(i != 0) attrs += ", ";
                attrs += columns[i].getName();
            }
        }
        return attrs;
    }

    /**
     * Casts each column to the SQL type that getDBTypeString gives for its TypeDescriptor and
     * length. Null or empty columns fall back to an uncast SELECT *.
     */
    public String selectCast(String from, DbColumn[] columns) {
        if(columns == null || columns.length == 0){
            return  "SELECT * \nFROM " + from;
        }
        else {
            String sql = "SELECT ";
            for(int i=0; i<columns.length; i++){
                if(i != 0) sql += ", ";
                sql += new StringBuilder("CAST(").append(columns[i].getName())
                    .append(" AS  ").append(getDBTypeString(columns[i].getType(),
                    columns[i].getLength())).append(")").toString();
            }

            sql += "\nFROM ";
            sql += from;

            return sql;
        }
    }

    /**
     * Null or empty columns select *. Example: columns {a}, from t, empty true gives "SELECT a
     * \nFROM t \nWHERE 1=2".
     */
    public String selectQuery(String from, DbColumn[] columns, boolean empty) {
        String sql = "";
        if(columns == null || columns.length == 0){
            sql = new StringBuilder("SELECT ").append("* ").append("\nFROM ").append(from).toString();
        }
        else {
            sql = "SELECT ";
            for(int i=0; i<columns.length; i++){
                if(i != 0) sql += ", ";
                sql += columns[i].getName();
            }

            sql += " \nFROM ";
            sql += from;
        }
        //if true than the SQL expression shouldn't return values.
        if(empty) sql += " \nWHERE 1=2";
        return sql;
    }

    /**
     * Compares by descriptor name. Length is used only for EMAIL, STRING, URL and OBJECTID.
     * Example: STRING with length 80 gives "nvarchar (80)". DATE and DATETIME both map to
     * datetime, and IMAGE and LONGBINARY both map to image. Any other descriptor yields "".
     */
    public String getDBTypeString(TypeDescriptor attrType, int length) {
        if(attrType.getName().equals(TypeDescriptor.BOOLEAN.getName())) {
            return  "bit";
        }
        else if(attrType.getName().equals(TypeDescriptor.DATE.getName())) {
            return  "datetime";
        }
        else if(attrType.getName().equals(TypeDescriptor.DATETIME.getName())) {
            return  "datetime";
        }
        else if(attrType.getName().equals(TypeDescriptor.EMAIL.getName())) {
            return new StringBuilder("nvarchar (").append(new Integer(length).toString()).append(")").toString();
        }
        else if(attrType.getName().equals(TypeDescriptor.ENUM.getName())) {
            return  "nvarchar(255)";
        }
        else if(attrType.getName().equals(TypeDescriptor.FLOAT.getName())) {
            return  "float";
        }
        else if(attrType.getName().equals(TypeDescriptor.IMAGE.getName())) {
            return  "image";
        }
        else if(attrType.getName().equals(TypeDescriptor.INTEGER.getName())) {
            return  "int";
        }
        else if(attrType.getName().equals(TypeDescriptor.LONGBINARY.getName())) {
            return  "image";
        }
        else if(attrType.getName().equals(TypeDescriptor.LONGTEXT.getName())) {
            return  "ntext";
        }
        else if(attrType.getName().equals(TypeDescriptor.STRING.getName())) {
            return new StringBuilder("nvarchar (").append(new Integer(length).toString()).append(")").toString();
        }
        else if(attrType.getName().equals(TypeDescriptor.URL.getName())) {
            return new StringBuilder("nvarchar (").append(new Integer(length).toString()).append(")").toString();
        }
        else if(attrType.getName().equals(TypeDescriptor.OBJECTID.getName())) {
            return new StringBuilder("nvarchar (").append(new Integer(length).toString()).append(")").toString();
        }
        return "";
    }

    /**
     * Maps SQL Server type names, in any letter case, to java.sql.Types codes. bit maps to
     * INTEGER, and unlisted names return Types.NULL. A null typeName throws from toLowerCase.
     */
    public int getDBType(String typeName) {
        typeName = typeName.toLowerCase();
        if(typeName.equals("int")) {
            return Types.INTEGER;
        }
        else if(typeName.equals("float")) {
            return Types.FLOAT;
        }
        else if(typeName.equals("nvarchar")) {
            return Types.VARCHAR;
        }
        else if(typeName.equals("bit")) {
            return Types.INTEGER;
        }
        else if(typeName.equals("datetime")) {
            return Types.TIMESTAMP;
        }
        else if(typeName.equals("ntext")) {
            return Types.LONGVARCHAR;
        }
        else if(typeName.equals("image")) {
            return Types.LONGVARBINARY;
        }
        else if(typeName.equals("binary")) {
            return Types.BINARY;
        }
        else if(typeName.equals("char")) {
            return Types.CHAR;
        }
        return Types.NULL;
    }

    /**
     * Returns 0 for types whose length is fixed or not applicable, and passes length through for
     * nvarchar and for any unlisted name, such as binary or char. Example: ("NVARCHAR", 100) gives
     * 100, and ("Int", 4) gives 0.
     */
    public int checkLength(String typeName, int length) {
        typeName = typeName.toLowerCase();
        if(typeName.equals("int")) {
            return 0;
        }
        else if(typeName.equals("float")) {
            return 0;
        }
        else if(typeName.equals("nvarchar")) {
            return length;
        }
        else if(typeName.equals("bit")) {
            return 0;
        }
        else if(typeName.equals("datetime")) {
            return 0;
        }
        //Length is for Text columns not supported
        else if(typeName.equals("ntext")) {
            return 0;
        }
        else if(typeName.equals("image")) {
            return 0;
        }
        return length;
    }

	/**
	 * Returns the DDL for the OJB_HL_SEQ table, keyed on the pair TABLENAME, FIELDNAME.
	 */
	public String createSequenceTable()
	{
		return new StringBuilder("CREATE TABLE ").append("dbo")
		                                          .append(".OJB_HL_SEQ(")
		                                          .append("TABLENAME VARCHAR (175) NOT NULL,")
		                                          .append("FIELDNAME VARCHAR (70) NOT NULL,")
		                                          .append("MAX_KEY INT NULL,")
		                                          .append("GRAB_SIZE INT NULL,")
		                                          .append("VERSION INT NULL,")
		                                          .append("CONSTRAINT OJB_HL_SEQ_PK PRIMARY KEY(TABLENAME,FIELDNAME))")
		                                          .toString();
	}

	/**
	 * The three descriptor checks run before the Java class checks, so DATE, DATETIME and LONGTEXT
	 * map to their types whatever their Java class is. ObjectId and LongBinaryItem both map to
	 * varchar. A class matching no branch returns null.
	 */
	public String getOjbColumnType(TypeDescriptor type)
	{
		Class cls = type.getJavaType();
		String ojbType = null;
		if(type.equals(TypeDescriptor.DATE)) {
			ojbType = "timestamp";
		}
		else if(type.equals(TypeDescriptor.DATETIME)) {
			ojbType = "timestamp";
		}
		else if(type.equals(TypeDescriptor.LONGTEXT)) {
			ojbType = "longvarchar";
		}
		else if(cls.equals(ObjectId.class)) {
			ojbType = "varchar";
		}
		else if(cls.equals(LongBinaryItem.class)) {
			ojbType = "varchar";
		}
        else if(cls.equals(Character.class)) {
            ojbType = "char";
        }
        else if(cls.equals(Short.class)) {
            ojbType = "smallint";
        }
        else if (cls.equals(Integer.class)) {
            ojbType = "integer";
        }
        else if (cls.equals(Long.class)) {
            ojbType = "bigint";
        }
        else if (cls.equals(Byte.class)){
            ojbType = "tinyint";
        }
        else if (cls.equals(Float.class)){
            ojbType = "real";
        }
        else if(cls.equals(Double.class)){
            ojbType = "float";
        }
        else if(cls.equals(String.class)){
            ojbType = "varchar";
        }
        else if(cls.equals(BigDecimal.class)){
            ojbType = "decimal";
        }
        else if(cls.equals(Boolean.class)){
            ojbType = "bit";
        }
        else if(cls.equals(Character.class)){
            ojbType = "char";
        }
		return ojbType;
	}

	/**
	 * Queries the connection passed in, not the stored one. Returns null if the metadata call
	 * throws, after logging it. The caller must close the returned ResultSet.
	 */
	public ResultSet getTablesInDB(Connection con) {
        ResultSet tables = null;
        try {
            tables = con.getMetaData().getTables(null, null, "%",
                    new String[]{"TABLE"});
        }
        catch (SQLException e){
            log.error("getTablesInDB", e);
        }
        return tables;
    }

    /**
     * Each entry is a four-element ArrayList: column name, JDBC type code as Integer, type name,
     * and column size as Integer. These come from the standard getColumns result columns 4, 5, 6
     * and 7. On SQLException the error is logged and the rows read so far are returned. The result
     * set is always closed in finally.
     */
    public ArrayList getColumns(Connection con, String tableName){
        ArrayList columns = new ArrayList();
        DbColumn column = null;
        ResultSet rsColumns = null;
        try {
            rsColumns = con.getMetaData().getColumns(
                    null, null, tableName, "%");

            while(rsColumns.next()) {
                ArrayList values = new ArrayList();
                values.add(rsColumns.getString(4));
                int type = rsColumns.getInt(5);
                String typeName = rsColumns.getString(6);
                int columnSize = rsColumns.getInt(7);
                values.add(new Integer(type));
                values.add(typeName);
                values.add(new Integer(columnSize));
                columns.add(values);
            }
        }
        catch(SQLException e) {
            log.error("getColumns()", e);
        }
        finally {
            if(rsColumns != null) {
                try {
                    rsColumns.close();
                }
                catch(SQLException e) {
                    log.error("getColumns()", e);
                }
            }
        }

        return columns;
    }
}
