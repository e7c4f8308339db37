/*
 * Opens an Oracle connection from the updater configuration and applies SQL script files with
 * MyBatis's ScriptRunner. executeScriptCommit runs each file of a fixed commit folder and commits
 * after it. On any failure it hands the same connection to executeScriptRollback, which runs the
 * files of a fixed undo folder the same way.
 */
package com.belrelia.updater.oracle;

import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.config.OracleFormsConfiguration;
import com.belrelia.updater.database.DatabaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ConnectionDatabaseOracle {
    static final Logger logger = Logger.getLogger(ConnectionDatabaseOracle.class);

    /**
     * Driver and connection errors are printed and swallowed, so callers receive null instead of
     * an exception.
     */
    protected static Connection getConnection() throws DatabaseException {
        Connection connection = null;
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
            OracleFormsConfiguration config = ApplicationUpdaterService.getInstance().getUpdaterConfiguration().getOracleFormsConfiguration();
            connection = DriverManager.getConnection(config.getConnectionURL(), config.getUser(), config.getPassword());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return connection;
    }

    public static void executeScriptCommit(Connection conn) throws SQLException, FileNotFoundException {
        String COMMIT = "C:\\Locus\\Script\\commit";
        // With autocommit off, the statements of one file are committed together by the commit
        // after that file.
        conn.setAutoCommit(false);
        org.apache.ibatis.jdbc.ScriptRunner sr = new org.apache.ibatis.jdbc.ScriptRunner(conn);
        // Makes a failing statement throw instead of being logged, which ends the loop and sends
        // control to the undo scripts.
        sr.setStopOnError(true);
        sr.setSendFullScript(false);
        sr.setDelimiter("/");
        // A statement ends only at a line holding nothing but the slash, as in PL/SQL scripts, so
        // semicolons inside blocks do not split it.
        sr.setFullLineDelimiter(true);
        File diretorioCommit = new File("C:\\Locus\\Script\\commit");
        File[] arquivos = diretorioCommit.listFiles();
        logger.info("Executando o(s) script(s), agurade...");
        try {
            for (int i = 0; i < arquivos.length; i++) {
                try (Reader reader = new BufferedReader(new FileReader(arquivos[i].toString()))) {
                    sr.runScript(reader);
                }
                conn.commit();
                logger.info("Script(s) executado(s) com sucesso.");
            }
        } catch (Throwable t) {
            logger.error(t.getMessage());
            logger.info("Executando o(s) script(s) de anulação, aguarde...");
            executeScriptRollback(conn);
        }

    }

    public static void executeScriptRollback(Connection conn) throws SQLException, FileNotFoundException {
        String UNDO = "C:\\Locus\\linx-storexhome-2.2.0.1\\linx-storexhome-2.2.0.1\\filetypes\\bd\\TABLES";
        conn.setAutoCommit(false);
        org.apache.ibatis.jdbc.ScriptRunner sr = new org.apache.ibatis.jdbc.ScriptRunner(conn);
        sr.setSendFullScript(false);
        sr.setDelimiter("/");
        sr.setFullLineDelimiter(true);
        File diretorioCommit = new File(UNDO);
        File[] arquivos = diretorioCommit.listFiles();
        // Each undo file has its own try, so a failing file is logged and the remaining files
        // still run.
        for (int i = 0; i < arquivos.length; i++) {
            try {
                try (Reader reader = new BufferedReader(new FileReader(arquivos[i].toString()))) {
                    sr.runScript(reader);
                }
                conn.commit();
                logger.info("Script(s) de anulução executado(s) com sucesso.");
            } catch (Throwable t) {
                logger.error(t.getMessage());
            }
        }
    }
}
