/*
 * Backs up Oracle database objects by writing the text returned by a query on FNCT_RET_FONTE into
 * files in a backup directory. The user, password and connection URL are kept in static fields
 * that createBackupFile refreshes from the updater configuration, and getConnection reads them, so
 * the configuration must already be set on ApplicationUpdaterService (main does this through
 * getFromFileNew). Each backup first confirms the object exists in ALL_OBJECTS, and each helper
 * opens its own connection. Other helpers list INVALID objects, compile an object and log its
 * ALL_ERRORS rows, and redirect an error writer.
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
	
	static final Logger logger = Logger.getLogger(ObjectBackup.class);
	
	/**
	 * Shared by getConnection and the helpers and overwritten on every createBackupFile call;
	 * empty until the configuration has been read.
	 */
	private static String connStr = "";
	private static String user = "";
	private static String password = "";
	
    /**
     * Defaults to standard error; printlnError writes nothing once setErrorLogWriter has set this
     * to null.
     */
    private static PrintWriter errorLogWriter = new PrintWriter(System.err);
    
	public static void main(String[] args) throws DatabaseException, SQLException, IOException {
		ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
		// Loads the configuration and installs it on the service, which createBackupFile reads
		// again on every call.
		UpdaterConfiguration configuration = applicationUpdater.getFromFileNew(null);
		applicationUpdater.setUpdaterConfiguration(configuration);
		
		UpdaterConfiguration config = applicationUpdater.getUpdaterConfiguration();
		user = config.getOracleFormsConfiguration().getUser();
		password = config.getOracleFormsConfiguration().getPassword();
		connStr = config.getOracleFormsConfiguration().getConnectionURL();
		
		logger.info("USER: " + user);
				
		File newPath = new File("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup");
		// The directory must exist before createBackupFile opens a FileWriter inside it.
		UpdaterUtil.createDirectories(newPath);
		
		// Type "package" is upper-cased to PACKAGE before the lookups, and the file becomes the
		// backup directory plus separator plus "json_ac.pkc".
		String backupFilePacadeSpec = createBackupFile("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup", "json_ac.pkc", "json_ac", "package", "pkc");
		String backupFilePacadeBody = createBackupFile("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup", "json_ac.pkb", "json_ac", "package body", "pkb");
		
		// Extension "seq" is not in the slash list, so the sequence text is written exactly as
		// returned.
		String backupFileSequence = createBackupFile("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup", "sq_controle.sql", "sq_controle", "sequence", "seq");
	}

	/**
	 * Returns "" when the object is missing and the target path otherwise. The path is returned
	 * even when the query yields no row and nothing is written. When several rows come back, each
	 * one reopens and overwrites the file, so the last row's text is what remains.
	 */
	public static String createBackupFile(String dir, String originalFileName, String objectName, String objectType, String extension ) throws IOException, DatabaseException, SQLException {
		
		ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
		UpdaterConfiguration config = applicationUpdater.getUpdaterConfiguration();
		user = config.getOracleFormsConfiguration().getUser();
		password = config.getOracleFormsConfiguration().getPassword();
		connStr = config.getOracleFormsConfiguration().getConnectionURL();
		
		// The configured user is used as the owner, so only that schema's objects are found; a
		// SQLException from the check propagates to the caller.
		if(!objectExists(user, objectName, objectType)) {
			logger.error("Não será criado backup para " + user + "." + objectName );
			logger.error("O objeto não existe");
			return "";
		} 
		
		String fileName = "";
		
		
		// For example, "C:\bk\" with "a.pkc" gives "C:\bk\a.pkc", while "C:\bk" gets
		// File.separator inserted before the name.
		if(dir.endsWith("/") || dir.endsWith("\\")) {
			fileName = dir + originalFileName;
		} else {
			fileName = dir + File.separator + originalFileName;
		}
		
		
		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
		stmt = con.prepareStatement("select FNCT_RET_FONTE(?, ?, ?) as fonte from dual");
		// All three values are upper-cased to match how the Oracle data dictionary stores unquoted
		// names.
		stmt.setString(1, user.toUpperCase());
		stmt.setString(2, objectName.toUpperCase());
		stmt.setString(3, objectType.toUpperCase());
		
		rs = stmt.executeQuery();
		while(rs.next()) {		
			String fonte = rs.getString("FONTE");
			
			// FileWriter truncates any existing file of that name, so an earlier backup is
			// replaced.
			FileWriter fileWriter = new FileWriter(fileName);
			PrintWriter printWriter = new PrintWriter(fileWriter);
			
			// PL/SQL sources need a terminating slash to be executable as a script
			if(extension.endsWith("prc") || extension.endsWith("fnc") || extension.endsWith("pck") || extension.endsWith("pkc") || extension.endsWith("pkb") || extension.endsWith("tpb") || extension.endsWith("typ")) {
				// For example, "END;  \n" becomes "END;\n/\n"; trimming keeps a blank line from
				// coming before the slash.
				fonte = fonte.trim() + "\n/\n";
			}
			printWriter.print(fonte);
			printWriter.close();
		}
		} finally {
			// Called in finally so it runs whether or not the query throws.
			UpdaterUtil.close(rs, stmt, con);
		}
		
		return fileName;
	}
	
	/**
	 * Loads the Oracle driver by class name, then connects with the static fields. A missing
	 * driver or a failed connection prints the stack trace and returns null.
	 */
	private static Connection getConnection() throws DatabaseException {
		
		Connection connection = null;
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			connection = DriverManager.getConnection(connStr, user, password);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		
		return connection;
	}
	
	/**
	 * Turns each ALL_OBJECTS row with status INVALID into a DbMetaBean of owner, name and type. A
	 * SQLException is logged and the rows read so far are returned. Result set, statement and
	 * connection are closed in that order.
	 */
	private static List<DbMetaBean> getInvalidObjects() throws SQLException, DatabaseException {
		List<DbMetaBean> retorno = new ArrayList<DbMetaBean>();
		Statement stmt = null;
		Connection con = null;
		ResultSet rs = null;
		
		try {
			
			con = getConnection();
			
			String query = "select * from all_objects where status = 'INVALID'";
			stmt = con.createStatement();
			rs = stmt.executeQuery(query);
			while(rs.next()) {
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
	 * True only when the dictionary count is nonzero. An SQL error is logged and rethrown.
	 */
	private static boolean objectExists(String owner, String objectName, String objectType) throws SQLException, DatabaseException {
		boolean retorno = false;
		PreparedStatement stmt = null;
		Connection con = null;
		ResultSet rs = null;
		
		try {
			
			con = getConnection();
			
			String query = "select count(1) as qtd from all_objects "
					+ "where OBJECT_NAME  = ? "
					+ "and   OBJECT_TYPE  = ? "
					+ "and   OWNER  = ? ";
			stmt = con.prepareStatement(query);
			// The bind order name, type, owner follows the placeholder order in the query text.
			stmt.setString(1, objectName.toUpperCase());
			stmt.setString(2, objectType.toUpperCase());
			stmt.setString(3, owner.toUpperCase());
			rs = stmt.executeQuery();
			while(rs.next()) {
				// count(1) without GROUP BY yields exactly one row, so this loop body runs once.
				Long qtd = rs.getLong("QTD");
				retorno = (qtd != 0);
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
	 * Compiles the object, then logs a header and each ALL_ERRORS row for it ordered by sequence.
	 * The connection belongs to the caller and is left open here. A SQLException is logged, not
	 * thrown.
	 */
	private static void validateObject(String owner, String objectType, String name, Connection con) throws SQLException, DatabaseException {
		Statement stmt = null;
		PreparedStatement stmtError = null;
		ResultSet rs =  null;
		try {
			// For example, ("APP", "PROCEDURE", "P1") gives "alter PROCEDURE APP.P1 compile"; the
			// values go into the text as passed, without upper-casing.
			String query = "alter " + objectType + " " + owner + "." + name + " compile";
			if (objectType.equals("PACKAGE BODY")) {
				// A package body is compiled through its package with COMPILE BODY, not as "alter
				// PACKAGE BODY".
				query = "alter package " + owner + "." + name + " compile body";
			}			
			stmt = con.createStatement();
			stmt.execute(query);
			
			
			stmtError = con.prepareStatement(
					"select *  from ALL_ERRORS "
					+ " where owner = ? and name = ? "
					+ " and type = ? order by sequence");
			stmtError.setString(1, owner);
			stmtError.setString(2, name);
			// The error lookup binds the type as passed, so "PACKAGE BODY" matches body errors.
			stmtError.setString(3, objectType);
			rs = stmtError.executeQuery();
					logger.error("SEQUENCE" + "\t" + "LINE" + "\t" + "TEXT");
			while (rs.next()) {
				logger.error(rs.getString("SEQUENCE") + "\t" + rs.getString("LINE")+ "\t"+ rs.getString("TEXT"));
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
		} finally {
			if (stmt != null && !stmt.isClosed())
				stmt.close();
		}
		
		
	}
	
	public static void setErrorLogWriter( PrintWriter logWriter ) {
        errorLogWriter = logWriter;
    }
    
    private static void printlnError(Object o) {
        if (errorLogWriter != null) {
            errorLogWriter.println(o);
            // Flushing after each line makes the message visible at once, even on a buffered
            // writer.
            errorLogWriter.flush();
        }
    }


}
