/*
 * Runs a SQL script file against the Oracle database named in the updater configuration's Oracle
 * Forms settings, using SQLScriptRunner with a slash on its own line as the delimiter. The
 * statements run in one transaction, committed only after the whole file has been processed, and
 * the runner's log and error writers point at .log and .err files in the configured log directory.
 * Connection settings and the connection itself live in static fields shared by every call:
 * runScript refreshes the settings, and getConnection reuses the cached connection while it stays
 * valid. Failures reach the caller as ShellBDException.
 */
package com.belrelia.updater.install.executors;

import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.UpdaterConfiguration;
import com.belrelia.updater.database.DatabaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class ShellBDRunner {

	static final Logger logger = Logger.getLogger(ShellBDRunner.class);
	
	private static String connStr = "";
	private static String user	  = "";
	private static String password= "";
	private static Connection connection =null;
	
	public static void main(String[] args) throws ShellBDException {

		// runScript reads its settings from the service singleton, so the configuration loaded
		// from file is installed there first.
		ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
		applicationUpdater.getUpdaterConfiguration();
		UpdaterConfiguration configuration = applicationUpdater.getFromFileNew(null);
	    applicationUpdater.setUpdaterConfiguration(configuration);
	    runScript("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup\\JSON_AC.pkc");
	    runScript("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup\\JSON_AC.pkb");
	    
	}

	/**
	 * Returns the cached connection when isValid confirms it within a 10 second timeout. An
	 * SQLException from that check is ignored, and a new connection is opened with the current
	 * static URL, user and password.
	 */
	private static Connection getConnection() throws DatabaseException
	{
		try {
			if (connection != null && connection.isValid(10)) {
				return connection;
			}
		}
		catch (SQLException ex) 
		{ 
			// conexão inválida
		}
		
		try       
		{
			
			Class.forName("oracle.jdbc.driver.OracleDriver");
			connection = DriverManager.getConnection(connStr, user, password);
			
		} 
		catch (ClassNotFoundException e)       
		{
			logger.error("NAO FOI POSSIVEL CONECTAR NO BANCO");
			logger.error("USER: " +user);
			logger.error("PASSWORD: ********");
			logger.error("STRING CONEXAO: " + connStr);
		} 
		catch (SQLException e) { 
			// A missing driver returns the previous value, possibly null; a connection failure
			// throws with its cause. runScript's catch turns either into ShellBDException.
			e.printStackTrace();
			throw new IllegalStateException("NAO FOI POSSIVEL CONECTAR NO BANCO", e);}
		return connection;
	}
	
    public static Integer runScript(String file) throws ShellBDException {

        int retorno = 0;


        ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
        UpdaterConfiguration config = applicationUpdater.getUpdaterConfiguration();
		                         
        // These statics must be set before getConnection runs, because it reads them when it opens
        // a new connection.
        user = config.getOracleFormsConfiguration().getUser();
        password = config.getOracleFormsConfiguration().getPassword();
        connStr = config.getOracleFormsConfiguration().getConnectionURL();
        logger.info("USER: " +user);
        
        Path path = Paths.get(file);
        Path fileName = path.getFileName();
        // The minute-level stamp names both files: script.sql gives script.sql_ followed by the
        // twelve yyyyMMddHHmm digits and then .log or .err. Two runs of the same file within one
        // minute share these names, and createLogPrintwriter opens without append, so the later
        // run replaces the earlier logs.
        String pattern = "yyyyMMddHHmm";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String date = simpleDateFormat.format(new Date());

        StringBuilder sb = new StringBuilder("");
        try {

            String logFile = config.getScriptRunnersConfiguration().getLogDir()+ File.separator + fileName.getFileName()+"_"+date+".log";
            String logFileErr = config.getScriptRunnersConfiguration().getLogDir()+ File.separator + fileName.getFileName()+"_"+date+".err";


            try {
            	Connection conn = getConnection();
            	// With auto-commit off, nothing the script executes is committed unless every step
            	// up to the commit below completes without throwing.
            	conn.setAutoCommit(false);
                SQLScriptRunner sr=null;
                sr = new SQLScriptRunner(conn);
                sr.setEscapeProcessing(false);
                sr.setStopOnError(true);
                // set to "true" if a single-line delimiter is used
                boolean fullLineDelimiter = true;
                sr.setSendFullScript(false);
                sr.setDelimiter("/");
                sr.setFullLineDelimiter(fullLineDelimiter);
                // The try-with-resources closes both log writers and the file reader before the
                // commit, even when the runner throws.
                try (PrintWriter logWriter = createLogPrintwriter(logFile);
                     PrintWriter errLogWriter = createLogPrintwriter(logFileErr);
                     Reader reader = new BufferedReader(
                        new FileReader(file))) {
                    sr.setLogWriter(logWriter);
                    sr.setErrorLogWriter(errLogWriter);
                    sr.runScript(reader);
                }
                conn.commit();
                logger.info("Script(s) executado(s) com sucesso.");
                logger.info("*******************************************************");
                logger.info("Script executado com sucesso: "+file);
                logger.info("O log de execução pode ser envcontrado em:"+ logFile);
                logger.info("*******************************************************");
            } catch (Throwable e) {
                logger.info("*******************************************************");
                logger.error("Script falhou ao ser executado: "+file);
                logger.info("O log de execução pode ser envcontrado em:"+ logFile);
                logger.info("*******************************************************");
            throw new ShellBDException(e);
            }
        }catch (SecurityException e){
        }

        return retorno;
    }
    
    /**
     * Creates the file if it is missing, printing a message if that fails. It then opens the file
     * with FileWriter, which truncates existing content, wrapped in an auto-flushing PrintWriter,
     * and returns null when opening fails.
     */
    public static PrintWriter createLogPrintwriter(String inString)
    {
        File f;
        f = new File(inString); 
        boolean existsFlag = f.exists();
        if (existsFlag){           
        }else {
                try {
                        f.createNewFile();                  
                }catch (IOException e){
                        System.out.println("could not create new log file");
                }
        }
        try{
            return new PrintWriter(new FileWriter(inString),true);
        }catch (IOException e){
            return null;
        }
    }

}
