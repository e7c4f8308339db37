/*
 * Backs up Oracle database objects to local files. main loads the updater configuration, creates a
 * backup directory and calls createBackupFile for a package spec, a package body and a sequence.
 * createBackupFile first checks the object with objectExists, then queries FNCT_RET_FONTE and
 * writes the returned text to a file. The connection settings live in static fields that
 * createBackupFile refreshes from the shared ApplicationUpdaterService configuration, and
 * getConnection reads them, so that configuration must be set before any backup is requested. Each
 * helper opens its own connection through getConnection.
 */
package com.belrelia.updater.oracle;

import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.UpdaterConfiguration;
import com.belrelia.updater.database.DatabaseException;
import com.belrelia.updater.oracle.beans.DbMetaBean;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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

public class ObjectBackup {
  final static Logger logger = Logger.getLogger(ObjectBackup.class);	
	/**
	 * Read by getConnection and filled from the Oracle Forms configuration by main and by
	 * createBackupFile before any connection is made.
	 */
	private static String connStr = "";
	private static String user = "";
	private static String password = "";
	/**
	 * Target of printlnError; it defaults to standard error and can be replaced, or set to null to
	 * silence output, through setErrorLogWriter.
	 */
	private static PrintWriter errorLogWriter = new PrintWriter(System.err);
	
	public static void main(String args[]) throws DatabaseException, SQLException, IOException {     
        
		ApplicationUpdaterService applicationUpdater = 
				ApplicationUpdaterService.getInstance();
		
		// The loaded configuration is stored on the singleton so createBackupFile can read it back
		// through getUpdaterConfiguration.
		UpdaterConfiguration configuration = 
				applicationUpdater.getFromFileNew(null);
		applicationUpdater.setUpdaterConfiguration(configuration);
		
		UpdaterConfiguration config = 
				applicationUpdater.getUpdaterConfiguration();
		user = config.getOracleFormsConfiguration().getUser();
		password = config.getOracleFormsConfiguration().getPassword();
		connStr = config.getOracleFormsConfiguration().getConnectionURL();
		logger.info("USER: " + user);
		
		File newPath = new File("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup");
		UpdaterUtil.createDirectories(newPath);
		
		// Object types are passed in lowercase and uppercased before querying, so "package body"
		// matches the dictionary type PACKAGE BODY.
		createBackupFile("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup", "json_ac.pkc", "json_ac", "package", "pkc");
		createBackupFile("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup", "json_ac.pkb", "json_ac", "package body", "pkb");
		createBackupFile("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup", "sq_controle.sql", "sq_controle", "sequence", "seq");
    }

	/**
	 * Returns the path written, or "" when the object is missing. For example, dir "C:\bak" and
	 * "x.pkb" join as "C:\bak" plus File.separator plus "x.pkb", while a dir ending in a slash or
	 * backslash is joined directly.
	 */
	public static String createBackupFile(String dir, 
			String originalFileName, String objectName, String objectType,
			String extension) 
					throws IOException, DatabaseException, SQLException {

		ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService
				.getInstance();
		
		UpdaterConfiguration config = 
				applicationUpdater.getUpdaterConfiguration();
		// Refreshed here so a direct call that does not go through main still uses the current
		// configuration.
		user = config.getOracleFormsConfiguration().getUser();
		password = config.getOracleFormsConfiguration().getPassword();
		connStr = config.getOracleFormsConfiguration().getConnectionURL();
		
		// Returns "" when the object is missing. An SQL error inside objectExists is thrown to
		// the caller.
		if (objectExists(user, objectName, objectType) == false) {
			logger.error("Não será criado backup para " + user
					  + "." + objectName);
			logger.error("O objeto não existe");
			return "";
		}
		
		String fileName = "";
		if (dir.endsWith("/") || dir.endsWith("\\")) {
			fileName = dir + originalFileName;
		} else {
			fileName = dir + File.separator + originalFileName;
		}
		
		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
		// Owner, name and type are all uppercased because Oracle stores unquoted identifiers in
		// upper case.
		stmt = con.prepareStatement("select FNCT_RET_FONTE(?, ?, ?) as fonte from dual");
		stmt.setString(1, user.toUpperCase());
		stmt.setString(2, objectName.toUpperCase());
		stmt.setString(3, objectType.toUpperCase());

		rs = stmt.executeQuery();

		// Each row opens a new FileWriter on fileName, replacing any earlier content of that file.
		while (rs.next()) {
			String fonte = rs.getString("FONTE");
			
			FileWriter  fileWriter = new FileWriter(fileName);
			PrintWriter printWriter = new PrintWriter(fileWriter);
			
			// For PL/SQL unit extensions the text is trimmed and a line holding only a slash is
			// appended, so a SQL*Plus-style script executes the block. Sequences ("seq") are
			// written unchanged.
			if (extension.endsWith("prc") || extension.endsWith("fnc") 
				|| extension.endsWith("pck") || extension.endsWith("pkc")
				|| extension.endsWith("pkb") || extension.endsWith("tpb")
				|| extension.endsWith("typ")) 
				fonte = fonte.trim() + "\n/\n";
			printWriter.print(fonte);
			printWriter.close();
		} 
		} finally {
			// Releases the result set, statement and connection whether or not the query or the
			// file write throws.
			UpdaterUtil.close(rs, stmt, con);
		}
		
		return fileName;
	}	
	
	/**
	 * Loads the Oracle JDBC driver and connects with the static settings. On
	 * ClassNotFoundException or SQLException it prints the stack trace and returns null, so
	 * callers fail at their first use of the connection.
	 */
	private static Connection getConnection() 
			throws DatabaseException {

		Connection connection = null;
		
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");

			connection = DriverManager.getConnection(connStr,user,password);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return connection;
	}

	/**
	 * Lists each object in all_objects with status INVALID as an owner/name/type bean. An
	 * SQLException is logged, and the list collected up to that point is returned, possibly empty.
	 */
	private static List<DbMetaBean> getInvalidObjects()
			throws SQLException, DatabaseException {

		List<DbMetaBean> retorno = new ArrayList<DbMetaBean>();
		java.sql.Statement stmt = null;
		java.sql.Connection con = null;
		ResultSet rs = null;

		try {
			con = getConnection();

			String query = "select * from all_objects where status = 'INVALID'";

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
			if (rs != null && !rs.isClosed())
				rs.close();
			if (stmt != null && !stmt.isClosed())
				stmt.close();
			if (con != null && !con.isClosed())
				con.close();
		}

		return retorno;
	}

	/**
	 * Counts matching rows in all_objects and returns true only when the count is nonzero. Unlike
	 * getInvalidObjects, it logs SQL errors and then rethrows them.
	 */
	private static boolean objectExists(String owner, String objectName, String objectType)
			throws SQLException, DatabaseException {

		boolean retorno = false;
		PreparedStatement stmt = null;
		java.sql.Connection con = null;
		ResultSet rs = null;

		try {
			con = getConnection();

			String query = 
					"select count(1) as qtd " +
					"from all_objects where " +
					"OBJECT_NAME  = ? " +
					"and   OBJECT_TYPE  = ? " +
					"and   OWNER  = ? ";

			stmt = con.prepareStatement(query);
			stmt.setString(1, objectName.toUpperCase());
			stmt.setString(2, objectType.toUpperCase());
			stmt.setString(3, owner.toUpperCase());
			rs = stmt.executeQuery();

			while (rs.next()) {
				Long qtd = rs.getLong("QTD");

				retorno = qtd != 0;
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
			throw e;
		} finally {
			if (rs != null && !rs.isClosed())
				rs.close();
			if (stmt != null && !stmt.isClosed())
				stmt.close();
			if (con != null && !con.isClosed())
				con.close();
		}

		return retorno;
	}
	
	
	/**
	 * Recompiles one object, then logs its ALL_ERRORS entries in sequence order. A PACKAGE BODY
	 * needs "alter package ... compile body", because Oracle has no "alter package body"
	 * statement.
	 */
	private static void validateObject(String owner, String objectType,
			                         String name, Connection con)
			throws SQLException, DatabaseException {
		
		Statement stmt = null;
		Statement stmtError = null;
		ResultSet rs = null;		
		
		try {
			String query = "alter " + objectType + " " + owner + "." + name + " compile";
			if (objectType.equals("PACKAGE BODY")){
				query = "alter package " + owner + "." + name + " compile body";
			}
			
			stmt = con.createStatement();
			stmt.execute(query);
			
			stmtError = con.createStatement();
			rs = stmtError.executeQuery("select * " +
					                    " from ALL_ERRORS " +
					                    " where owner = '" + owner + "' " +
					                    "and name = '" + name + "'  " +
					                    "and type = '" + objectType + "' " +
					                    "order by sequence");

			logger.error("SEQUENCE\tLINE\tTEXT");
			while (rs.next()) {
				logger.error(rs.getString("SEQUENCE") + "\t" + 
						rs.getString("LINE") + "\t" +
						rs.getString("TEXT"));
            }
		} catch (SQLException e) {
			// SQL errors, including a failed compile, are logged rather than thrown. The caller
			// owns con, and only stmt is closed here.
			logger.error(e.getMessage());
		} finally {
			if (stmt != null && !stmt.isClosed())
				stmt.close();			
		}
	}	

	public static void setErrorLogWriter(PrintWriter logWriter) {
		errorLogWriter = logWriter; 
	}

	/**
	 * Flushes after every line so the output appears even if the writer is never closed. Nothing
	 * is written when the writer is null.
	 */
	private static void printlnError(Object o) {
		if (errorLogWriter != null) {
			errorLogWriter.println(o);
			errorLogWriter.flush();
		}
	}
	
}
