/*
 * Recompiles the invalid objects of the connected Oracle schema. The user, password and URL are
 * copied from the updater configuration into static fields, and one cached connection in another
 * static field serves every query. Each pass counts the rows of user_objects with status INVALID,
 * lists them, issues an ALTER ... COMPILE per object, and counts again. validateBDObjects runs
 * three such passes, while main loads the configuration from file and runs one. SQL errors are
 * logged rather than thrown.
 */
package com.belrelia.updater.oracle;

import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.UpdaterConfiguration;
import com.belrelia.updater.database.DatabaseException;
import com.belrelia.updater.oracle.beans.DbMetaBean;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DatabaseObjectValidator {
	final static Logger logger = Logger.getLogger(DatabaseObjectValidator.class);

	/**
	 * Filled by main or validateBDObjectsPriv before any query; getConnection and the checks in
	 * validateObject read them from here.
	 */
	private static String connStr	= "";
	private static String user		= "";
	private static String password	= "";

	/**
	 * Defaults to standard error; setErrorLogWriter may replace it, and a null writer makes
	 * printlnError write nothing.
	 */
	private static PrintWriter errorLogWriter = new PrintWriter(System.err);
	/**
	 * Shared by every query and compile; getConnection returns it while it still passes the
	 * validity check and otherwise opens a new one.
	 */
	private static Connection connection = null;

	public static void main(String[] args) throws DatabaseException, SQLException {
		final ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
		// Loading the configuration from file and installing it in the service lets main run
		// alone, whereas validateBDObjectsPriv expects the service to hold a configuration
		// already.
		final UpdaterConfiguration configuration = applicationUpdater.getFromFileNew(null);
		applicationUpdater.setUpdaterConfiguration(configuration);

		final UpdaterConfiguration config = applicationUpdater.getUpdaterConfiguration();
		user		= config.getOracleFormsConfiguration().getUser();
		password	= config.getOracleFormsConfiguration().getPassword();
		connStr		= config.getOracleFormsConfiguration().getConnectionURL();

		logger.info("USER: " + user);

		Long objs = getInvalidObjectsCount();
		logger.info("OBJETOS INVÁLIDOS: " + objs);

		List<DbMetaBean> beans = getInvalidObjects();
		for (DbMetaBean bean : beans) {
			logger.info("VALIDANDO:" + bean);
			Connection conn = getConnection();
			validateObject(bean.getOwner(), bean.getObjType(), bean.getName(), conn) ;
		}

		objs = getInvalidObjectsCount();
		logger.info("OBJETOS INVALIDOS: " + objs);
	}

	/**
	 * One pass: it rereads the configuration and, if user, password or URL is null or empty, logs
	 * every missing value and stops; otherwise it counts, compiles and recounts.
	 */
	private static void validateBDObjectsPriv() throws DatabaseException, SQLException {
		final ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();

		final UpdaterConfiguration config =  applicationUpdater.getUpdaterConfiguration();

		user = config.getOracleFormsConfiguration().getUser();
		password = config.getOracleFormsConfiguration().getPassword();
		connStr = config.getOracleFormsConfiguration().getConnectionURL();

		logger.info("USER: " + user);

		boolean isConfigValid = true;

		if (user == null || user.isEmpty()) {
			logger.error("NAO SERA POSSIVEL REALIZAR VALIDACAO. USUARIO DE BANCO NAO INFORMADO");
			isConfigValid = false;
		}
		if (password == null || password.isEmpty()) {
			logger.error("NAO SERA POSSIVEL REALIZAR VALIDACAO. PASSWORD DE BANCO NAO INFORMADO");
			isConfigValid = false;
		}
		if (connStr == null || connStr.isEmpty()) {
			logger.error("NAO SERA POSSIVEL REALIZAR VALIDACAO. URL DE CONEXAO DE BANCO NAO INFORMADO");
			isConfigValid = false;
		}

		if (!isConfigValid)
			return;

		Long objs = getInvalidObjectsCount();
		logger.info("OBJETOS INVÁLIDOS: " + objs);

		List<DbMetaBean> beans = getInvalidObjects();
		for (DbMetaBean bean : beans) {
			logger.info("VALIDANDO:" + bean);
			Connection conn = getConnection();
			validateObject(bean.getOwner(), bean.getObjType(), bean.getName(), conn) ;
		}

		objs = getInvalidObjectsCount();
		logger.info("OBJETOS INVALIDOS: " + objs);
	}

	public static void validateBDObjects() throws DatabaseException, SQLException {
		logger.info("*******************************************************");
		logger.info("VALIDANDO OBJETOS DE BANCO");
		logger.info("*******************************************************");
		// Three passes are made because an object that failed while something it depends on was
		// still invalid can compile in a later pass. Exceptions are logged and caught so every pass
		// still runs.
		for (int i = 0; i < 3; i++) {
			try {
				validateBDObjectsPriv();
			} catch (Exception e) {
				logger.error("ERRO NA VALIDACAO DOS OBJETOS DE BANCO", e);
			}
		}
	}

	private static Connection getConnection() throws DatabaseException {
		try {
			// isValid waits up to ten seconds; if the check itself throws, the exception is
			// ignored and a new connection is opened.
			if (connection != null && connection.isValid(10)) {
				return connection;
			}
		} catch (SQLException e) { }
		// If opening fails, the error is logged or printed and the field is returned as it is,
		// possibly null.
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			connection = DriverManager.getConnection(connStr, user, password);
		} catch (ClassNotFoundException e) {
			logger.error("NAO FOI POSSIVEL CONECTAR NO BANCO");
			logger.error("USER: " + user);
			logger.error("PASSWORD: ********");
			logger.error("STRING CONEXAO: " + connStr);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return connection;
	}

	private static List<DbMetaBean> getInvalidObjects() throws SQLException, DatabaseException {
		List<DbMetaBean> retorno = new ArrayList<DbMetaBean>();
		Statement stmt = null;
		Connection con = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			// Selecting user as owner tags every row with the session's schema, since user_objects
			// holds only objects that schema owns; validateObject needs the owner to qualify the
			// name.
			String query = "select user as owner, object_name, object_type from user_objects where status = 'INVALID'";
			stmt = con.createStatement();
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				String owner = rs.getString("OWNER");
				String name = rs.getString("OBJECT_NAME");
				String objectType = rs.getString("OBJECT_TYPE");
				DbMetaBean bean = new DbMetaBean(owner, name, objectType);
				retorno.add(bean);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
		} finally {
			if (rs != null && !rs.isClosed()) {
				rs.close();
			}
			if (stmt != null && !stmt.isClosed()) {
				stmt.close();
			}
		}
		return retorno;
	}

	private static Long getInvalidObjectsCount() throws SQLException, DatabaseException {
		Long retorno = 0L;
		Statement stmt = null;
		Connection con = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			String query = "select count(1) as qtd from user_objects where status = 'INVALID'";
			stmt = con.createStatement();
			rs = stmt.executeQuery(query);
			// count(1) yields exactly one row, so the loop reads one value; 0 is returned if the
			// query fails and its error is logged.
			while (rs.next()) {
				retorno = rs.getLong("QTD");
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
		} finally {
			if (rs != null && !rs.isClosed()) {
				rs.close();
			}
			if (stmt != null && !stmt.isClosed()) {
				stmt.close();
			}
		}
		return retorno;
	}

	/**
	 * Realiza a validacao do objeto informado.
	 * 
	 * @param owner
	 *            Dono do objeto de banco.
	 * @param objectType
	 *            Tipo do objeto de banco.
	 * @param name
	 *            Nome do objeto de banco.
	 * @param con
	 *            Conexao com banco; se NULL, uma nova conexao e obtida.
	 * @throws SQLException
	 *             Uma SQLException e lancada caso alguma sqlerror ocorra.
	 */
	private static void validateObject(String owner, String objectType, String name, Connection con) throws SQLException, DatabaseException {
		Statement stmt 		= null;
		PreparedStatement stmtError	= null;
		ResultSet rs 		= null;
		Connection conbkp	= null;
		
		// Repeats the configuration checks on the static fields; if any value is missing, nothing
		// is compiled.
		boolean isConfigValid = true;

		if (user == null || user.isEmpty()) {
			logger.error("NAO SERA POSSIVEL REALIZAR VALIDACAO. USUARIO DE BANCO NAO INFORMADO");
			isConfigValid = false;
		}
		if (password == null || password.isEmpty()) {
			logger.error("NAO SERA POSSIVEL REALIZAR VALIDACAO. PASSWORD DE BANCO NAO INFORMADO");
			isConfigValid = false;
		}
		if (connStr == null || connStr.isEmpty()) {
			logger.error("NAO SERA POSSIVEL REALIZAR VALIDACAO. URL DE CONEXAO DE BANCO NAO INFORMADO");
			isConfigValid = false;
		}

		if (!isConfigValid) {
			logger.error("NAO FOI POSSIVEL REALIZAR A VALIDACAO DOS OBJETOS");
			return;
		}

		// conbkp is fetched only when no connection is passed in; a passed connection is used as
		// is and not closed here.
		if (con == null) {
			conbkp = getConnection();
			if (conbkp == null) {
				logger.error("NAO FOI POSSIVEL REALIZAR A VALIDACAO DOS OBJETOS");
				return;
			}
		}

		try {
			// For type PROCEDURE, owner HR and name P1 this builds 'alter PROCEDURE HR.P1
			// compile'; identifiers are concatenated because they cannot be bound as parameters.
			String query = "alter " + objectType + " " + owner + "." + name + " compile";
			// Oracle has no ALTER PACKAGE BODY statement, so a body is recompiled with 'alter
			// package HR.PK compile body'.
			if (objectType.equals("PACKAGE BODY")) {
				query = "alter package " + owner + "." + name + " compile body";
			}
			stmt = (con != null)? con.createStatement() : conbkp.createStatement();
			stmt.execute(query);
			// The error rows are matched on owner, name and the same type string, in sequence
			// order.
			String errorQuery =
					"select *  from ALL_ERRORS " +
					" where owner = ? " +
					"and name = ?  " +
					"and type = ? " +
					"order by sequence";
			stmtError = (con != null)? con.prepareStatement(errorQuery) : conbkp.prepareStatement(errorQuery);
			stmtError.setString(1, owner);
			stmtError.setString(2, name);
			stmtError.setString(3, objectType);
			rs = stmtError.executeQuery();
		} catch (SQLException e) {
			logger.error(e.getMessage());
		} finally {
			// Only the result set and statements are closed; the connection stays open for later
			// calls.
			if (rs != null && !rs.isClosed()) {
				rs.close();
			}
			if (stmtError != null && !stmtError.isClosed()) {
				stmtError.close();
			}
			if (stmt != null && !stmt.isClosed()) {
				stmt.close();
			}
		}
	}

	/**
	 * Define a saida para erros ocorridos durante a validacao dos objetos.
	 * 
	 * @param logWriter
	 *            instancia de PrintWriter para saida dos erros.
	 */
	public static void setErrorLogWriter(PrintWriter logWriter) {
		errorLogWriter = logWriter;
	}

	/**
	 * Imprime no dispositivo de saida do log de erros
	 * 
	 * @param o
	 *            valor a ser gravado no log.
	 */
	private static void printlnError(Object o) {
		// Flushes after each line so the message shows at once even if the writer is never closed.
		if (errorLogWriter != null) {
			errorLogWriter.println(o);
			errorLogWriter.flush();
		}
	}

}
