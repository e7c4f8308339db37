/*
 * Executes a script file as an operating-system process and records its combined output. runScript
 * starts the process, reads every output line and sends it both to the log4j logger and to a
 * java.util.logging logger. That second logger has a FileHandler attached for the duration of the
 * call, writing to a timestamped file in the configured log directory. The process exit code is
 * returned, or -1 when the process could not be run or read.
 */
package com.belrelia.updater.install.executors;

import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.UpdaterConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import org.apache.log4j.Logger;

public class ShellScriptRunner
{
  final static Logger logger = Logger.getLogger(ShellScriptRunner.class);
  
  public static void main(String[] args)
  {
    ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
    // runScript reads the configuration from the service, so it must be set first.
    applicationUpdater.setUpdaterConfiguration(applicationUpdater.getFromFileNew(null));
    runScript("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bat\\copia_pdv.bat");
  }
  
  public static Integer runScript(String file)
  {
    // Stays -1 unless waitFor returns, so a start or read failure reports -1.
    int retorno = -1;
    ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
    UpdaterConfiguration config = applicationUpdater.getUpdaterConfiguration();
    



    Path path = Paths.get(file, new String[0]);
    Path fileName = path.getFileName();
    String pattern = "yyyyMMddHHmm";
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    String date = simpleDateFormat.format(new Date());
    StringBuilder sbErr = new StringBuilder("");
    

    // Loggers are looked up by name, so each call gets the same shared instance. That is why the
    // handler added below must be removed in finally.
    java.util.logging.Logger intLog = java.util.logging.Logger.getLogger(ShellScriptRunner.class.getSimpleName());
    
    try
    {
      // The name follows the same pattern as the database runner, so a second run in the same
      // minute targets the same file.
      String logFile = config.getScriptRunnersConfiguration().getLogDir() + File.separator + fileName.getFileName() + "_" + date + ".log";
      new File(config.getScriptRunnersConfiguration().getLogDir()).mkdirs();
      FileHandler fh = new FileHandler(logFile);
      intLog.addHandler(fh);
      SimpleFormatter formatter = new SimpleFormatter();
      fh.setFormatter(formatter);
      
      InputStream stdIn = null;
      InputStreamReader isr = null;
      BufferedReader br = null;
      
      try
      {
        // The file is the whole command, with no arguments.
        ProcessBuilder pb = new ProcessBuilder(new String[] { file });
        // Merges stderr into stdout so a single loop drains both, and the process cannot stall on
        // an unread error pipe.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        stdIn = p.getInputStream();
        isr = new InputStreamReader(stdIn);
        br = new BufferedReader(isr);
        
        String line = null;
        
        logger.info("Executando:" + file);
        intLog.info("Executando:" + file);
        // Output is read to end-of-stream before waitFor, so the process never blocks on a full
        // output buffer while this thread waits.
        while ((line = br.readLine()) != null)
        {
          logger.info(line);
          intLog.info(line);
        }
        // A nonzero exit is only logged as failure; it is still returned, not thrown.
        retorno = p.waitFor();
        p.destroy();
        logger.info("*******************************************************");
        logger.info("Valor de saida do processo:" + retorno);
        logger.info((retorno == 0 ? "Script executado com sucesso: " : "Script falhou ao ser executado: ") + file);
        logger.info("O log de execução pode ser envcontrado em:" + logFile);
        intLog.info((retorno == 0 ? "Script executado com sucesso: " : "Script falhou ao ser executado: ") + file);
        logger.info("*******************************************************");
      }
      catch (Throwable e)
      {
        logger.info("*******************************************************");
        logger.error("Script falhou ao ser executado: " + file);
        intLog.severe("Script falhou ao ser executado: " + file);
        logger.info("O log de execução pode ser envcontrado em:" + logFile);
        logger.info("*******************************************************");
        e.printStackTrace();
        return Integer.valueOf(retorno);
      }
      finally
      {
        // Detaching the handler keeps later runs from writing into this run's file. An IOException
        // from closing the streams falls to the outer catch.
        intLog.removeHandler(fh);
        fh.close();
        if (br != null) {
          br.close();
        }
        if (isr != null) {
          isr.close();
        }
        if (stdIn != null) {
          stdIn.close();
        }
      }
      fh.close();
    }
    catch (SecurityException e1)
    {
      e1.printStackTrace();
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
    
    return Integer.valueOf(retorno);
  }
}
