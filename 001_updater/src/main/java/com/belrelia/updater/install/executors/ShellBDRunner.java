/*
 * Runs an SQL script file against the Oracle database named in the updater configuration, inside a
 * single transaction. runScript reads credentials from the configuration into static fields, then
 * getConnection returns the cached connection or opens a new one. The script goes through an
 * SQLScriptRunner with its normal and error output written to per-run log files. The script is
 * committed as a whole, or rolled back and reported as ShellBDException. The connection and
 * credentials are static, so every call shares one connection.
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

public class ShellBDRunner
{
  final static Logger logger = Logger.getLogger(ShellBDRunner.class);
  private static String connStr = "";
  private static String user = "";
  private static String password = "";
  /**
   * Cached across calls and reused while it still validates; runScript's rollback also goes
   * through this field.
   */
  private static Connection connection = null;
  
  /**
   * Loads the configuration from file and installs it in the service, since runScript reads it
   * from there, then runs two package scripts in turn.
   */
  public static void main(String[] args)
    throws ShellBDException
  {
    ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
    applicationUpdater.getUpdaterConfiguration();
    UpdaterConfiguration configuration = applicationUpdater.getFromFileNew(null);
    applicationUpdater.setUpdaterConfiguration(configuration);
    runScript("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup\\JSON_AC.pkc");
    runScript("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bd\\backup\\JSON_AC.pkb");
  }
  
  /**
   * Reuses the cached connection if isValid answers within 10 seconds. Otherwise it loads the
   * Oracle driver and connects with the static credentials. A validation SQLException counts as
   * invalid and leads to a reconnect. A connect failure is logged and rethrown as
   * IllegalStateException.
   */
  private static Connection getConnection() throws DatabaseException
  {
    try
    {
      if ((connection != null) && (connection.isValid(10))) {
        return connection;
      }
    }
    catch (SQLException localSQLException) {}
    try
    {
      Class.forName("oracle.jdbc.driver.OracleDriver");
      // Overwrites the cache, so the new connection becomes the shared one.
      connection = DriverManager.getConnection(connStr, user, password);
    }
    catch (ClassNotFoundException e)
    {
      logger.error("NAO FOI POSSIVEL CONECTAR NO BANCO");
      logger.error("USER: " + user);
      logger.error("PASSWORD: ********");
      logger.error("STRING CONEXAO: " + connStr);
    }
    catch (SQLException e)
    {
      logger.error("NAO FOI POSSIVEL CONECTAR NO BANCO", e);
      throw new IllegalStateException("NAO FOI POSSIVEL CONECTAR NO BANCO", e);
    }
    return connection;
  }
  
  /**
   * Credentials are refreshed from configuration on each call, but they only take effect when
   * getConnection has to reconnect. A failure while running the script is rethrown as
   * ShellBDException after rollback; otherwise the method returns 0.
   */
  public static Integer runScript(String file)
    throws ShellBDException
  {
    int retorno = 0;
    ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
    UpdaterConfiguration config = applicationUpdater.getUpdaterConfiguration();
    
    user = config.getOracleFormsConfiguration().getUser();
    password = config.getOracleFormsConfiguration().getPassword();
    connStr = config.getOracleFormsConfiguration().getConnectionURL();
    logger.info("USER: " + user);
    Path path = Paths.get(file, new String[0]);
    Path fileName = path.getFileName();
    String pattern = "yyyyMMddHHmm";
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    String date = simpleDateFormat.format(new Date());
    StringBuilder sbErr = new StringBuilder("");
    
    try
    {
      // Log names are logDir + separator + script name + "_" + yyyyMMddHHmm + ".log". Running the
      // same script twice within one minute therefore reuses the same names, and
      // createLogPrintwriter truncates them.
      String logFile = config.getScriptRunnersConfiguration().getLogDir() + File.separator + fileName.getFileName() + "_" + date + ".log";
      String logFileErr = config.getScriptRunnersConfiguration().getLogDir() + File.separator + fileName.getFileName() + "_" + date + ".err";
      // Creates the log directory before the writers try to open files in it.
      new File(config.getScriptRunnersConfiguration().getLogDir()).mkdirs();
      
      Reader reader = null;
      
      try
      {
        Connection conn = getConnection();
        // Auto-commit is off, so the whole script commits only at the commit below or is undone by
        // the rollback on failure.
        conn.setAutoCommit(false);
        SQLScriptRunner sr = new SQLScriptRunner(conn);
        sr.setEscapeProcessing(false);
        sr.setStopOnError(true);
        sr.setSendFullScript(false);
        sr.setDelimiter("/");
        // Statements are split on "/" in full-line mode, and the first error stops the run.
        sr.setFullLineDelimiter(true);
        // A null writer from createLogPrintwriter is allowed here, because try-with-resources
        // skips closing null resources. Both writers are closed before commit.
        try (PrintWriter logWriter = createLogPrintwriter(logFile);
             PrintWriter errLogWriter = createLogPrintwriter(logFileErr))
        {
          sr.setLogWriter(logWriter);
          sr.setErrorLogWriter(errLogWriter);
          reader = new BufferedReader(new FileReader(file));
          sr.runScript(reader);
        }
        // Reached only if runScript returned without throwing.
        conn.commit();
        logger.info("Script(s) executado(s) com sucesso.");
        logger.info("*******************************************************");
        logger.info("Script executado com sucesso: " + file);
        logger.info("O log de execução pode ser envcontrado em:" + logFile);
        logger.info("*******************************************************");
      }
      catch (Throwable e)
      {
        // The catch covers connection failures as well as script errors. In both cases the static
        // connection is rolled back when one exists.
        try
        {
          if (connection != null) {
            connection.rollback();
          }
        }
        catch (SQLException rollbackEx)
        {
          logger.error("FALHA AO DESFAZER ALTERACOES", rollbackEx);
        }
        logger.info("*******************************************************");
        logger.error("Script falhou ao ser executado: " + file);
        logger.info("O log de execução pode ser envcontrado em:" + logFile);
        logger.info("*******************************************************");
        throw new ShellBDException(e);
      }
      finally
      {
        // The reader is opened inside the try-with-resources but not declared in it, so it is
        // closed here.
        try
        {
          if (reader != null) {
            reader.close();
          }
        }
        catch (IOException e)
        {
          logger.error("FALHA AO FECHAR ARQUIVO ATUAL");
        }
      }
    }
    catch (SecurityException localSecurityException) {}
    
    return Integer.valueOf(retorno);
  }
  
  /**
   * Creates the file if it is missing, then opens it for writing from the start, discarding old
   * content. The writer flushes on each println, so the log is current even if the run dies. It
   * returns null when the file cannot be opened.
   */
  public static PrintWriter createLogPrintwriter(String inString)
  {
    File f = new File(inString);
    boolean existsFlag = f.exists();
    if (!existsFlag)
    {
      try
      {
        f.createNewFile();
      }
      catch (IOException e)
      {
        System.out.println("could not create new log file");
      }
    }
    try
    {
      return new PrintWriter(new FileWriter(inString), true);
    }
    catch (IOException e)
    {
      return null;
    }
  }
}
