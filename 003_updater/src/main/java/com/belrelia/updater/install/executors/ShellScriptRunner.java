/*
 * Runs a script or executable file as a child process and records its combined output both through
 * log4j and in a per-run log file in the configured log directory. A java.util.logging FileHandler
 * is attached to the shared logger named ShellScriptRunner for the run, then detached and closed
 * afterwards, so each run writes only to its own file. Callers get the exit code on success or on
 * a nonzero exit, and -1 when the log file cannot be opened or the run fails before an exit code
 * is known.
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

public class ShellScriptRunner {


	
	static final Logger logger = Logger.getLogger(ShellScriptRunner.class);

	public static void main(String[] args) {

		
	    runScript("D:\\locus\\linx-storexhome-2.2.0.1\\filetypes\\bat\\copia_pdv.bat");
    }
    public static Integer runScript(String file) {

        int retorno = 0;


        ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
        UpdaterConfiguration config = applicationUpdater.getUpdaterConfiguration();
        
        Path path = Paths.get(file);
        Path fileName = path.getFileName();
        String pattern = "yyyyMMddHHmm";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String date = simpleDateFormat.format(new Date());

        StringBuilder sb = new StringBuilder("");
	    // Loggers are cached by name, so every call gets the same instance. A handler added here
	    // must be removed at the end, or later runs would also write into this run's file. By
	    // default its records also reach the parent handlers, such as the console.
	    java.util.logging.Logger intLog = java.util.logging.Logger.getLogger("ShellScriptRunner");
        try {

		    String logFile = config.getScriptRunnersConfiguration().getLogDir()+ File.separator + fileName.getFileName()+"_"+date+".log";
		    // FileHandler treats its argument as a file name pattern. An IOException here skips
		    // the run entirely and returns -1.
		    FileHandler fh = new FileHandler(logFile);
		    intLog.addHandler(fh);

            SimpleFormatter formatter = new SimpleFormatter();
            // A FileHandler formats records as XML by default, and SimpleFormatter gives plain
            // text lines instead.
            fh.setFormatter(formatter);


            try {
                // The file path is the whole command, with no arguments and no shell wrapper.
                ProcessBuilder pb = new ProcessBuilder(file);
                // Merging stderr into stdout lets the single reader below drain both streams, so
                // the process cannot stall on a full, unread error pipe.
                pb.redirectErrorStream(true);
                Process p = pb.start();
                InputStream stdIn = p.getInputStream();
                InputStreamReader isr = new InputStreamReader(stdIn);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                logger.info("Executando:"+file);
		        intLog.info("Executando:"+file);


                // Reads until the process closes its output, then waits for its exit code; a
                // nonzero code is reported as a failure and returned.
                try {
                while ((line = br.readLine()) != null) {
                    logger.info(line);
		            intLog.info(line);
	            }
                } finally {
                    br.close();
                }
                retorno = p.waitFor();
                p.destroy();
                // Throwing here sends a nonzero exit into the failure branch, with retorno already
                // holding the code.
                if (retorno != 0) {
                    throw new IOException("Valor de saida do processo:"+retorno);
                }
        		logger.info("*******************************************************");
                logger.info("Valor de saida do processo:"+retorno);
                logger.info("Script executado com sucesso: "+file);
                logger.info("O log de execução pode ser envcontrado em:"+ logFile);
		        intLog.info("Script executado com sucesso: "+file);
                logger.info("*******************************************************");
            } catch (Throwable e) {
                // A nonzero exit code is kept, so exit 3 returns 3. Failures that happen before an
                // exit code exists, such as a start error or an interrupted wait, leave retorno at
                // 0, and it becomes -1.
                if (retorno == 0) {
                    retorno = -1;
                }
                logger.info("*******************************************************");
                logger.error("Script falhou ao ser executado: "+file);
		        intLog.severe("Script falhou ao ser executado: "+file);
                logger.info("O log de execução pode ser envcontrado em:"+ logFile);
                logger.info("*******************************************************");
                e.printStackTrace();
            } finally {

		        intLog.removeHandler(fh);
		        fh.close();

            }
        }catch (SecurityException e){
            e.printStackTrace();
        } catch (IOException e) {
	        retorno = -1;
	        e.printStackTrace();
        }




        return retorno;
    }

}
