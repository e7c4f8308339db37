/*
 * Stand-in for the Oracle database server that the agent's Oracle Forms mode and its helper
 * programs use (ShellBDRunner, ObjectBackup, DatabaseObjectValidator, ConnectionDatabaseOracle).
 * It is not Oracle: an H2 database in Oracle mode, registered as the JDBC driver of the URLs
 * jdbc:standin:oracle:<H2 database>, e.g. jdbc:standin:oracle:./database/oracle. The agent still
 * loads Oracle's driver class (ojdbc11) by name; DriverManager hands these URLs to this class.
 *
 * What it adds to H2 is stored code. CREATE [OR REPLACE] PROCEDURE, FUNCTION, PACKAGE [BODY],
 * TYPE [BODY] or TRIGGER keeps the source in STANDIN_OBJECTS with its status, and the errors
 * found in STANDIN_ERRORS; ALTER ... COMPILE [BODY] checks the kept source again. The dictionary
 * views ALL_OBJECTS, USER_OBJECTS and ALL_ERRORS and the site function
 * FNCT_RET_FONTE(owner, name, type) answer from those tables. Every other statement is H2's.
 * The check: a unit ends with ';' (PLS-00103) and a body has a valid specification (PLS-00304).
 * Replacing a specification leaves its body INVALID until the body is compiled again.
 */
package stubs.oracle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandIn implements Driver {

	private static final String PREFIX = "jdbc:standin:oracle:";
	private static final String NAME = "(?:\"?(\\w+)\"?\\.)?\"?([\\w$#]+)\"?";
	private static final Pattern CREATE = Pattern.compile("\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?((PROCEDURE|FUNCTION|PACKAGE\\s+BODY|PACKAGE|TYPE\\s+BODY|TYPE|TRIGGER)\\s+"
			+ NAME + ".*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ALTER = Pattern.compile("\\s*ALTER\\s+(PROCEDURE|FUNCTION|PACKAGE|TYPE|TRIGGER)\\s+" + NAME + "\\s+COMPILE(\\s+BODY)?\\s*;?\\s*",
			Pattern.CASE_INSENSITIVE);
	private static final String DICTIONARY = "CREATE TABLE IF NOT EXISTS STANDIN_OBJECTS(OWNER VARCHAR(128), OBJECT_NAME VARCHAR(128), OBJECT_TYPE VARCHAR(30),"
			+ " STATUS VARCHAR(7), SOURCE CLOB, PRIMARY KEY(OWNER, OBJECT_NAME, OBJECT_TYPE));"
			+ "CREATE TABLE IF NOT EXISTS STANDIN_ERRORS(OWNER VARCHAR(128), NAME VARCHAR(128), TYPE VARCHAR(30), SEQUENCE INT, LINE INT,"
			+ " POSITION INT, TEXT VARCHAR(4000));"
			+ "CREATE VIEW IF NOT EXISTS ALL_OBJECTS AS SELECT OWNER, OBJECT_NAME, OBJECT_TYPE, STATUS FROM STANDIN_OBJECTS;"
			+ "CREATE VIEW IF NOT EXISTS USER_OBJECTS AS SELECT * FROM ALL_OBJECTS WHERE OWNER = CURRENT_USER;"
			+ "CREATE VIEW IF NOT EXISTS ALL_ERRORS AS SELECT * FROM STANDIN_ERRORS;"
			+ "CREATE ALIAS IF NOT EXISTS FNCT_RET_FONTE FOR 'stubs.oracle.OracleStandIn.fonte'";

	static {
		try {
			DriverManager.registerDriver(new OracleStandIn());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		final Connection h2 = DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle", info);
		try (Statement statement = h2.createStatement()) {
			statement.execute(DICTIONARY);
		}
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			Object result = invoke(h2, method, args);
			return method.getName().equals("createStatement") ? statement(h2, (Statement) result) : result;
		});
	}

	/** A statement whose execute(String) runs stored-code DDL here and hands the rest to H2. */
	private static Statement statement(Connection h2, Statement h2Statement) {
		boolean[] storedCode = { false };
		return (Statement) Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class<?>[] { Statement.class }, (proxy, method, args) -> {
			if (method.getName().equals("execute") && args.length == 1) {
				storedCode[0] = storedCode(h2, (String) args[0]);
				if (storedCode[0]) {
					return false;
				}
			} else if (storedCode[0] && method.getName().equals("getUpdateCount")) {
				return -1;
			}
			return invoke(h2Statement, method, args);
		});
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static boolean storedCode(Connection h2, String sql) throws SQLException {
		Matcher create = CREATE.matcher(sql);
		Matcher alter = ALTER.matcher(sql);
		if (create.matches()) {
			String type = create.group(2).toUpperCase().replaceAll("\\s+", " ");
			String owner = create.group(3) == null ? h2.getMetaData().getUserName() : create.group(3).toUpperCase();
			String name = create.group(4).toUpperCase();
			update(h2, "MERGE INTO STANDIN_OBJECTS KEY(OWNER, OBJECT_NAME, OBJECT_TYPE) VALUES(?, ?, ?, 'VALID', ?)", owner, name, type, create.group(1).trim());
			if (type.equals("PACKAGE") || type.equals("TYPE")) {
				update(h2, "UPDATE STANDIN_OBJECTS SET STATUS = 'INVALID' WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = ?", owner, name, type + " BODY");
			}
			compile(h2, owner, name, type);
			return true;
		}
		if (alter.matches()) {
			String type = alter.group(1).toUpperCase() + (alter.group(4) == null ? "" : " BODY");
			String owner = alter.group(2) == null ? h2.getMetaData().getUserName() : alter.group(2).toUpperCase();
			if (!compile(h2, owner, alter.group(3).toUpperCase(), type)) {
				throw new SQLException("ORA-04043: object " + alter.group(3) + " does not exist", "42000", 4043);
			}
			return true;
		}
		return false;
	}

	/** Checks the kept source of an object again; false when there is no such object. */
	private static boolean compile(Connection h2, String owner, String name, String type) throws SQLException {
		String source = fonte(h2, owner, name, type);
		if (source == null) {
			return false;
		}
		update(h2, "DELETE FROM STANDIN_ERRORS WHERE OWNER = ? AND NAME = ? AND TYPE = ?", owner, name, type);
		List<Object[]> errors = new ArrayList<Object[]>();
		if (!source.trim().endsWith(";")) {
			errors.add(new Object[] { source.trim().split("\n").length, "PLS-00103: Encountered the symbol \"end-of-file\"" });
		}
		if (type.endsWith(" BODY") && !"VALID".equals(status(h2, owner, name, type.substring(0, type.length() - 5)))) {
			errors.add(new Object[] { 1, "PLS-00304: cannot compile body of '" + name + "' without its specification" });
		}
		for (int i = 0; i < errors.size(); i++) {
			update(h2, "INSERT INTO STANDIN_ERRORS VALUES(?, ?, ?, ?, ?, 1, ?)", owner, name, type, i + 1, errors.get(i)[0], errors.get(i)[1]);
		}
		update(h2, "UPDATE STANDIN_OBJECTS SET STATUS = ? WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = ?", errors.isEmpty() ? "VALID" : "INVALID",
				owner, name, type);
		return true;
	}

	/** FNCT_RET_FONTE(owner, name, type): the DDL that creates the object as it stands, or null. */
	public static String fonte(Connection connection, String owner, String name, String type) throws SQLException {
		String source = select(connection, "SELECT SOURCE FROM STANDIN_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = ?", owner, name, type);
		return source == null ? null : "CREATE OR REPLACE " + source;
	}

	private static String status(Connection connection, String owner, String name, String type) throws SQLException {
		return select(connection, "SELECT STATUS FROM STANDIN_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = ?", owner, name, type);
	}

	private static String select(Connection connection, String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(connection, sql, values); ResultSet rs = statement.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void update(Connection connection, String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(connection, sql, values)) {
			statement.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
