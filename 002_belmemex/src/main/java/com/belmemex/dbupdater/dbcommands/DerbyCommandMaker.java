/*
 * Generates Derby-dialect SQL text for schema changes (creating, dropping and renaming tables,
 * copying rows, typed and empty selects) and maps repository type descriptors to Derby column
 * types, JDBC type codes and length limits. It also reads Derby's system catalog to list tables
 * and columns. createConnection must run first: it opens the embedded connection that
 * commitUpdate, rollbackUpdate and getConnection use, and it stores the username and password that
 * the catalog methods later use to pick and secure the schema. The statement builders only return
 * strings for the caller to execute, while the catalog methods run SET SCHEMA on the connection
 * they are given and so change its session state.
 */
package com.belmemex.dbupdater.dbcommands;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.dbupdater.DbMapping;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.util.UUID;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Builds SQL statements and database access for an embedded Derby database.
 */
public class DerbyCommandMaker implements ICommandMaker {
	/**
	 * SQLState that getTablesInDB compares against when SET SCHEMA fails, to decide whether the
	 * schema must be created instead of rethrowing.
	 */
	private static final String SCHEMA_DOES_NOT_EXIST = "42Y07";
	private static final Log log = LogService.getLog(DerbyCommandMaker.class);

	private Driver driver;
	/**
	 * Set by createConnection and null before it, so commitUpdate and rollbackUpdate need
	 * createConnection to have run first.
	 */
	private Connection connection;
	/**
	 * Kept from createConnection: a non-blank value names the schema that the catalog methods
	 * switch back to and the account registered by setDatabaseProperties, while a null or blank
	 * value means the APP schema.
	 */
	private String username;
	private String password;

	/**
	 * Does nothing, so a transaction's boundaries come only from commitUpdate or rollbackUpdate on
	 * the stored connection.
	 */
	public void beginUpdate() throws SQLException {
		// reserved
	}

	public void commitUpdate() throws SQLException {
		connection.commit();
	}

	public void rollbackUpdate() throws SQLException {
		connection.rollback();
	}

	/**
	 * The server argument is ignored, because an embedded database is opened by its path, and the
	 * driver class is loaded by reflection.
	 */
	public Connection createConnection(String server, String databasePath,
									   String username, String password) throws Exception {
		this.username = username;
		this.password = password;

		driver = (Driver) java.lang.Class.forName(
				"org.apache.derby.jdbc.EmbeddedDriver").newInstance();

		Properties connectionProperties = new Properties();
		// create=true makes Derby create the database at databasePath if none exists there, so the
		// first run on a new path succeeds.
		connectionProperties.setProperty("create", "true");

		// Credentials are sent only when non-empty; without a user the catalog methods fall back
		// to the APP schema.
		if (username != null && !username.equals(""))
			connectionProperties.setProperty("user", username);

		if (password != null && !password.equals(""))
			connectionProperties.setProperty("password", password);

		// Create the URL.
		String url = "jdbc:derby:" + databasePath;
		// For example, databasePath "data/db" gives the URL "jdbc:derby:data/db".
		connection = DriverManager.getConnection(url, connectionProperties);
		return connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Builds one CREATE TABLE plus one CREATE INDEX per indexed column, joins them with ';' and
	 * then splits them so that each array element is a single statement. A null tableName returns
	 * null, and null attrs yields just "CREATE TABLE name" with no column list.
	 */
	public String[] createTable(String tableName, DbColumn[] attrs,
								boolean hasPrimaryKey) {
		new DbColumn("ia_00000000000000000000000000000001",
				DbMapping.ID_COLUMN_TYPE, DbMapping.ID_COLUMN_LENGTH, false);
		// check table name
		String renputid = "";
		StringBuffer statement = new StringBuffer();
		StringBuffer indexes = new StringBuffer();
		StringBuffer html = new StringBuffer();

		StringBuffer primaryKey = new StringBuffer();
		String[] statements = null;

		// check input parameters
		if (tableName != null) {
			statement.append("CREATE TABLE ");
			statement.append(tableName);

			// fill attributes, check PRIMARY KEY and INDEX
			if (attrs != null) {
				statement.append(" ("); // first left parenthesis
				for (int i = 0; i < attrs.length; i++) {
					if (attrs[i] != null) {
						statement.append("\n");
						// The buffer ends with " (\n" only right after the opening parenthesis, so
						// the first non-null column gets no leading comma and later ones get
						// ",name". Null entries are skipped entirely.
						if (statement.toString().endsWith(" (\n"))
							statement.append(attrs[i].getName());
						else
							statement.append("," + attrs[i].getName());

						statement.append(' ');
						statement.append(getDBTypeString(attrs[i].getType(), attrs[i].getLength()));

						if (attrs[i].isIndexed()) {
							indexes.append(";CREATE INDEX IDX_");
							// A random hex UUID gives each index a name that cannot collide with
							// indexes from earlier runs or other tables.
							indexes.append(UUID.generateUUIDHex());
							indexes.append(" ON ");
							indexes.append(tableName);
							indexes.append('(');
							indexes.append(attrs[i].getName());
							indexes.append(");");
						}
					}
					// When hasPrimaryKey is true, every non-null column joins the key, not just
					// one id column: columns A and B give ", PRIMARY KEY (A,B))".
					if (hasPrimaryKey && attrs[i] != null) {
						if (primaryKey.length() == 0)
							primaryKey.append(attrs[i].getName());
						else
							primaryKey.append("," + attrs[i].getName());
					}
				}
				// The key clause carries the closing parenthesis of the column list, so only one
				// of the two branches appends ")".
				if (primaryKey.length() > 0)
					statement.append(", PRIMARY KEY ("
							+ primaryKey.toString() + "))");
				else
					statement.append(")"); // last right parenthesis
				if (indexes.length() > 0)
					statement.append(indexes.toString());
			}
			html.append(renputid);
			html.append(statement.toString());

			// split into the table statement and the index statements
			String res = html.toString();
			// Trace: table T with indexed column C builds "CREATE TABLE T (\nC ...);CREATE INDEX
			// IDX_x ON T(C);". StringTokenizer skips empty tokens, so the trailing ';' adds
			// nothing and the result is two statements.
			StringTokenizer st = new StringTokenizer(res, ";");
			if (st.countTokens() > 0) {
				statements = new String[st.countTokens()];
				int i = 0;
				while (st.hasMoreTokens()) {
					statements[i] = st.nextToken();
					i++;
				}
			} else {
				statements = new String[1];
				statements[0] = res;
			}
		}
		return statements;
	}

	public String dropTable(String tableName) {
		String statement = null;
		if (tableName != null) {
			statement = "DROP TABLE " + tableName;
		}
		return statement;
	}

	public String renameTable(String tableName, String newTableName) {
		String statement = null;
		if (tableName != null && newTableName != null) {
			statement = "RENAME TABLE " + tableName + " TO " + newTableName;
		}
		return statement;
	}

	/**
	 * Always throws; copying into a new table has to be done with createTable followed by
	 * insertInto.
	 */
	public String selectInto(String temp, String tableName, DbColumn[] attrs) {
		throw new RuntimeException(
				"Derby does not support SELECT FROM INTO statement."
						+ "Please rearrange your statement to CREATE/SELECT statement.");
	}

	public String insertInto(String sourceTable, String targetTable,
							 DbColumn[] attrs, boolean hasPrimaryKey) {
		// ignore constraints
		String strAttrs = fillAttrs(attrs, hasPrimaryKey);
		return "INSERT INTO " + targetTable + " (" + strAttrs
				+ ") " + "\nSELECT " + strAttrs + " \nFROM " + sourceTable;
	}

	/**
	 * attrsSource names the target's columns in the INSERT list, and attrsTarget is what is
	 * selected from sourceTable; they pair up by position, so both arrays need the same length and
	 * order.
	 */
	public String insertInto(String sourceTable, String targetTable,
							 DbColumn[] attrsSource, DbColumn[] attrsTarget, boolean hasPrimaryKey) {
		// ignore constraints
		String strAttrSource = fillAttrs(attrsSource, hasPrimaryKey);
		String strAttrTarget = fillAttrs(attrsTarget, hasPrimaryKey);
		return "INSERT INTO " + targetTable + " ("
				+ strAttrSource + ") " + "SELECT " + strAttrTarget
				+ " \nFROM " + sourceTable;
	}

	/**
	 * Wraps each column in CAST to its Derby type: a STRING column NAME of length 40 becomes
	 * "CAST(NAME AS  VARCHAR(40))". A null table name returns null, and no columns selects *.
	 */
	public String selectCast(String tableName, DbColumn[] attrs) {
		if (tableName != null) {
			if (attrs == null || attrs.length == 0) {
				return "SELECT * \nFROM " + tableName;
			} else {
				String statement = "SELECT ";
				for (int i = 0; i < attrs.length; i++) {
					if (i != 0) {
						statement += ", ";
					}
					statement += 	"CAST(" + attrs[i].getName() +
							" AS  " + getDBTypeString(attrs[i].getType(),
									attrs[i].getLength()) + ")";
				}
				statement += "\nFROM " + tableName;
				return statement;
			}
		} else {
			return null;
		}
	}

	public String selectQuery(String tableName, DbColumn[] attrs,
							  boolean isEmpty) {
		String statement = "";
		if (attrs == null || attrs.length == 0) {
			statement = "SELECT * " + "\nFROM " + tableName;
		} else {
			statement = "SELECT ";
			for (int i = 0; i < attrs.length; i++) {
				if (i != 0)
					statement += ", ";
				statement += attrs[i].getName();
			}
			statement += " \nFROM " + tableName;
		}
		// WHERE 1=2 is false for every row, so the query returns the column structure with no
		// data.
		if (isEmpty)
			statement += " \nWHERE 1=2";
		return statement;
	}

	/**
	 * Matches by descriptor name. length is used only for the VARCHAR kinds, BOOLEAN is stored as
	 * INTEGER, and an unmatched type returns an empty string.
	 */
	public String getDBTypeString(TypeDescriptor type, int length) {
		String stringType = "";

		if (type.getName().equals(TypeDescriptor.BOOLEAN.getName())) {
			stringType = "INTEGER";
		} else if (type.getName().equals(TypeDescriptor.DATE.getName())) {
			stringType = "DATE";
		} else if (type.getName().equals(TypeDescriptor.DATETIME.getName())) {
			stringType = "TIMESTAMP";
		} else if (type.getName().equals(TypeDescriptor.EMAIL.getName())) {
			stringType = "VARCHAR(" + (new Integer(length)).toString() + ")";
		} else if (type.getName().equals(TypeDescriptor.ENUM.getName())) {
			stringType = "VARCHAR(255)";
		} else if (type.getName().equals(TypeDescriptor.FLOAT.getName())) {
			stringType = "FLOAT";
		} else if (type.getName().equals(TypeDescriptor.IMAGE.getName())) {
			stringType = " CLOB";
		} else if (type.getName().equals(TypeDescriptor.INTEGER.getName())) {
			stringType = "INTEGER";
		} else if (type.getName().equals(TypeDescriptor.LONGBINARY.getName())) {
			stringType = "VARCHAR(2048)";
		} else if (type.getName().equals(TypeDescriptor.LONGTEXT.getName())) {
			stringType = "LONG VARCHAR";
		} else if (type.getName().equals(TypeDescriptor.STRING.getName())) {
			stringType = "VARCHAR(" + (new Integer(length)).toString() + ")";
		} else if (type.getName().equals(TypeDescriptor.URL.getName())) {
			stringType = "VARCHAR(" + (new Integer(length)).toString() + ")";
		} else if (type.getName().equals(TypeDescriptor.OBJECTID.getName())) {
			stringType = "VARCHAR(" + (new Integer(length)).toString() + ")";
		} else if (type.getName().equals(TypeDescriptor.STRING.getName())) {
			stringType = "VARCHAR(" + (new Integer(length)).toString() + ")";
		} else if (type.getName().equals(TypeDescriptor.USERNAME.getName())) {
			stringType = "VARCHAR(" + (new Integer(length)).toString() + ")";

		}

		return stringType;
	}

	public int getDBType(String dbType) {
		// check type
		dbType = dbType.toLowerCase().trim();
		StringBuffer tb = new StringBuffer();
		// replace spaces
		for (int i = 0; i < dbType.length(); i++) {
			if (dbType.charAt(i) != ' ')
				tb.append(dbType.charAt(i));
		}
		dbType = tb.toString();
		if (dbType.equals("integer") || dbType.equals("int"))
			return Types.INTEGER;
		if (dbType.equals("float") || dbType.equals("real")
				|| dbType.equals("double"))
			return Types.FLOAT;
		if (dbType.equals("char"))
			return Types.CHAR;
		if (dbType.equals("varchar"))
			return Types.VARCHAR;
		if (dbType.equals("timestamp"))
			return Types.TIMESTAMP;
		if (dbType.equals("longvarchar"))
			return Types.LONGVARCHAR;
		if (dbType.equals("longvarbinary"))
			return Types.LONGVARBINARY;
		// "date" is reported as TIMESTAMP, not Types.DATE.
		if (dbType.equals("date"))
			return Types.TIMESTAMP;
		if (dbType.equals("blob"))
			return Types.BLOB;
		if (dbType.equals("clob"))
			return Types.CLOB;
		return Types.NULL;
	}

	/**
	 * Caps length per type: float at 53, varchar at 32672 and longvarchar at 32700, so ("VARCHAR",
	 * 40000) gives 32672. The other listed types return length unchanged, since no int exceeds
	 * Integer.MAX_VALUE. Unknown names return 0, and because spaces are not removed here, "long
	 * varchar" also returns 0.
	 */
	public int checkLength(String dbType, int length) {
		// check type
		dbType = dbType.toLowerCase().trim();

		if (dbType.equals("integer")) {
			return (length < Integer.MAX_VALUE) ? length : Integer.MAX_VALUE;
		}
		if (dbType.equals("float")) {
			return (length < 53) ? length : 53;
		}
		if (dbType.equals("varchar")) {
			return (length < 32672) ? length : 32672;
		}
		if (dbType.equals("char")) {
			return (length < Integer.MAX_VALUE) ? length : Integer.MAX_VALUE;
		}
		if (dbType.equals("timestamp")) {
			return (length < Integer.MAX_VALUE) ? length : Integer.MAX_VALUE;
		}
		if (dbType.equals("longvarchar")) {
			return (length < 32700) ? length : 32700;
		}
		if (dbType.equals("clob")) {
			return (length < Integer.MAX_VALUE) ? length : Integer.MAX_VALUE;
		}
		if (dbType.equals("blob")) {
			return (length < Integer.MAX_VALUE) ? length : Integer.MAX_VALUE;
		}
		if (dbType.equals("date")) {
			return (length < Integer.MAX_VALUE) ? length : Integer.MAX_VALUE;
		}
		return 0;
	}

	/**
	 * Fixed DDL for a sequence table with one row per table and field pair, enforced by the
	 * composite primary key.
	 */
	public String createSequenceTable() {
		return "CREATE TABLE OJB_HL_SEQ("
				+ "TABLENAME VARCHAR(175) NOT NULL,"
				+ "FIELDNAME VARCHAR(70) NOT NULL,"
				+ "MAX_KEY INTEGER,"
				+ "GRAB_SIZE INTEGER,"
				+ "VERSION INTEGER,"
				+ "CONSTRAINT OJB_HL_SEQ_PK PRIMARY KEY(TABLENAME,FIELDNAME))";
	}

	public String getOjbColumnType(TypeDescriptor type) {
		Class tclass = type.getJavaType();

		// Descriptor checks come before Java-class checks, and no match leaves null. DATE is
		// tested in its own if statement, so if its Java type matches one of the class branches
		// below, that later value replaces "date".
		String sType = null;
		if (type.equals(TypeDescriptor.DATE))
			sType = "date";
		if (type.equals(TypeDescriptor.IMAGE)) {
			sType = "blob"; // Image - use binary field
		} else if (type.equals(TypeDescriptor.DATETIME))
			sType = "timestamp";
		else if (type.equals(TypeDescriptor.LONGTEXT))
			sType = "longvarchar";
		else if (tclass.equals(ObjectId.class))
			sType = "varchar";
		else if (tclass.equals(LongBinaryItem.class))
			sType = "varchar";
		else if (tclass.equals(Character.class))
			sType = "char";
		else if (tclass.equals(Short.class))
			sType = "smallint";
		else if (tclass.equals(Integer.class))
			sType = "integer";
		else if (tclass.equals(Long.class))
			sType = "bigint";
		else if (tclass.equals(Byte.class))
			sType = "smallint";
		else if (tclass.equals(Float.class))
			sType = "float";
		else if (tclass.equals(Double.class))
			sType = "float";
		else if (tclass.equals(String.class))
			sType = "varchar";
		else if (tclass.equals(BigDecimal.class))
			sType = "decimal";
		else if (tclass.equals(Boolean.class))
			sType = "integer";
		else if (tclass.equals(Character.class))
			sType = "char";
		else if (type.equals(TypeDescriptor.STRING))
			sType = "varchar";
		return sType;
	}

	// ----------------------------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------------------------

	/** Fill attributes */
	private String fillAttrs(DbColumn[] attrs, boolean hasPrimaryKey) {
		// Joins names with ", " in array order, so {A, B} gives "A, B". A null or empty array
		// gives "", and a null element throws NullPointerException.
		String strAttrs = "";
		if (attrs == null || attrs.length == 0) {
			return strAttrs;
		}
		// print all attributes
		for (int i = 0; i < attrs.length; i++) {
			if (i != 0)
				strAttrs += ", ";
			strAttrs += attrs[i].getName();
		}
		return strAttrs;
	}


	private String getUsername() {
		return username;
	}

	private String getPassword() {
		return password;
	}

	/**
	 * The finally block closes the Statement even when execute throws.
	 */
	private void executeStatement(java.sql.Connection con, String sql)
			throws SQLException {
		Statement stmt = con.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Ensures the user's schema exists, creating and securing it on first use. It then reads user
	 * tables (type 'T') sorted by name from SYS.SYSTABLES and restores the user schema. The
	 * returned ResultSet's Statement is left open so its rows stay readable, which leaves closing
	 * to the caller. SQLExceptions are logged, and null is returned if the failure comes before
	 * the query.
	 */
	public ResultSet getTablesInDB(java.sql.Connection con) {
		ResultSet tables = null;

		try {
			String sUser = getUsername();
			// A blank user maps to APP, Derby's default schema for connections without a user
			// name.
			if (sUser == null || sUser.trim().equals(""))
				sUser = "APP";


			// 1st step - get tables in schema
			try {
				executeStatement(con, "SET SCHEMA " + sUser);
			} catch (SQLException e) {

				// Only a missing schema is handled here; any other state is rethrown to the outer
				// catch, which logs it.
				if (e.getSQLState().equals(SCHEMA_DOES_NOT_EXIST)) {
					// create schema
					executeStatement(con, "CREATE SCHEMA " + sUser);
					// CREATE SCHEMA is committed before switching to SYS and setting the
					// properties, which commit separately.
					con.commit();
					// grant rights to schema
					executeStatement(con, "SET SCHEMA SYS");
					setDatabaseProperties(con);

				} else {
					throw e;
				}

			}

			// SYSTABLES resolves unqualified only while SYS is current. The query does not filter
			// by schema, so type-T tables of every schema are listed.
			executeStatement(con, "SET SCHEMA SYS");
			tables = con
					.createStatement()
					.executeQuery(
							"SELECT TABLEID,TABLETYPE,TABLENAME FROM SYSTABLES "
									+ "WHERE TABLETYPE='T' ORDER BY TABLENAME");
			// Switching back makes later unqualified statements on this connection target the
			// user's schema.
			executeStatement(con, "SET SCHEMA " + sUser);

		} catch (SQLException sqle) {
			log.error("getTablesInDB", sqle);
		}
		return tables;
	}

	/**
	 * Reuses one prepared CALL and rebinds both parameters for each property. Together the six
	 * properties turn on built-in authentication, register the stored user and password, grant
	 * that user full access and set the default mode for everyone else to noAccess. It is called
	 * only right after the schema is created.
	 */
	private void setDatabaseProperties(java.sql.Connection con)
			throws SQLException {
		java.sql.PreparedStatement ps = con
				.prepareStatement("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?,?)");
		ps.setString(1, "derby.database.propertiesOnly");
		ps.setString(2, "true");
		ps.execute();
		ps.setString(1, "derby.connection.requireAuthentication");
		ps.setString(2, "true");
		ps.execute();
		ps.setString(1, "derby.authentication.provider");
		ps.setString(2, "BUILTIN");
		ps.execute();
		// Built-in Derby users are defined by a property named derby.user.<name> whose value is
		// the password; user app1, for example, gives derby.user.app1.
		ps.setString(1, "derby.user." + getUsername());
		ps.setString(2, getPassword());
		ps.execute();
		ps.setString(1, "derby.database.fullAccessUsers");
		ps.setString(2, getUsername());
		ps.execute();
		ps.setString(1, "derby.database.defaultConnectionMode");
		ps.setString(2, "noAccess");
		ps.execute();
		ps.close();

		con.commit();
	}

	/**
	 * Returns one four-element list per column: name, JDBC type code, type name and length, in
	 * that order. The table name is uppercased to match how Derby stores unquoted identifiers, and
	 * the rows are not filtered by schema. On SQLException it logs and returns the rows collected
	 * so far, never null.
	 */
	public ArrayList getColumns(java.sql.Connection con, String tableName) {
		ArrayList columns = new ArrayList();
		ArrayList info = null;

		String columnname = "";
		int iType = java.sql.Types.NULL;
		int length = 0;
		String stringType = "";
		PreparedStatement query = null;
		try {

			executeStatement(con, "SET SCHEMA SYS");

			String sql = "SELECT "
					+ "SYSCOLUMNS.COLUMNNAME,SYSCOLUMNS.COLUMNDATATYPE"
					+ " FROM SYSCOLUMNS,SYSTABLES WHERE "
					+ "SYSCOLUMNS.REFERENCEID=SYSTABLES.TABLEID "
					+ "AND SYSTABLES.TABLENAME=?";
			query = con.prepareStatement(sql);
			query.setString(1, tableName.toUpperCase());
			ResultSet table = query.executeQuery();

			String sUser = getUsername();
			if (sUser == null || sUser.trim().equals(""))
				sUser = "APP";

			// The schema is switched back right after the query runs and before its rows are read.
			executeStatement(con, "SET SCHEMA " + sUser);

			while (table.next()) {
				info = new ArrayList();

				columnname = table.getString(1);
				Object obj = table.getObject(2);
				// Only a Derby catalog TypeDescriptor sets the type fields; for any other value,
				// iType, stringType and length keep the previous row's values or their initial
				// ones.
				if (obj instanceof org.apache.derby.catalog.TypeDescriptor) {
					iType = ((org.apache.derby.catalog.TypeDescriptor) obj)
							.getJDBCTypeId();
					stringType = ((org.apache.derby.catalog.TypeDescriptor) obj)
							.getTypeName();

					// the length is the number in parentheses, CLOB sizes may carry a K, M or G unit
					String size = ((org.apache.derby.catalog.TypeDescriptor) obj)
							.getSQLstring();
					// The length is the text between the parentheses of the SQL string, so
					// "VARCHAR(40)" gives 40. A type without parentheses, such as INTEGER, gives
					// 0.
					int begin = size.indexOf("(");
					int end = size.indexOf(")");
					if (begin > 0 && end > 0) {
						begin = size.indexOf("(");
						end = size.indexOf(")");
						String lengthString = "";

						// CLOB sizes may carry a unit: "CLOB(2K)" gives 2 * 1024 = 2048 and
						// "CLOB(1M)" gives 1048576. The G branch multiplies in int arithmetic, so
						// 2G or more overflows.
						if (stringType.toLowerCase().equals("clob")) {
							begin = size.indexOf("(");
							int k = size.indexOf("K");
							if (k < 0) {
								int m = size.indexOf("M");
								if (m < 0) {
									int g = size.indexOf("G");
									if (g < 0) {
										lengthString = size.substring(
												begin + 1, end);
										length = (new Integer(lengthString));
									} else {
										lengthString = size.substring(
												begin + 1, g);
										length = (new Integer(lengthString))
												.intValue()
												* 1024
												* 1024
												* 1024;
									}
								} else {
									lengthString = size.substring(begin + 1, m);
									length = (new Integer(lengthString))
											.intValue() * 1024 * 1024;
								}
							} else {
								lengthString = size.substring(begin + 1, k);
								length = (new Integer(lengthString)).intValue() * 1024;
							}
						} else {

							lengthString = size.substring(begin + 1, end);
							length = (new Integer(lengthString));
						}
					} else
						length = 0;
				}

				// Callers read these entries by position, so the order name, type code, type name,
				// length must be kept.
				info.add(columnname);
				info.add(new Integer(iType));
				info.add(stringType);
				info.add(new Integer(length));
				columns.add(info);
			}

			return columns;
		} catch (SQLException sqle) {
			log.error("getColumns()", sqle);
		} finally {
			// Closing the PreparedStatement also closes its ResultSet, which ends the rows for
			// this call.
			if (query != null) {
				try {
					query.close();
				} catch (SQLException e) {
					log.error("getColumns()", e);
				}
			}
		}
		return columns;
	}
}
