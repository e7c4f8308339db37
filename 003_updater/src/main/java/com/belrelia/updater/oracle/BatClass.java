/*
 * Runs each file of a fixed Windows folder as its own process, one at a time, sharing this
 * process's console and waiting for each to exit before starting the next.
 */
package com.belrelia.updater.oracle;

import java.io.File;

import org.apache.log4j.Logger;

public class BatClass {
	static final Logger logger = Logger.getLogger(BatClass.class);

	public static void scriptRun() {
		String direct = "C:\\Locus\\Bat";
		File diretorio = new File(direct);
		File[] arquivos = diretorio.listFiles();
		String nameFile = "";
		// One try covers the whole loop, so the first failure skips all later files.
		try {
			for (int i = 0; i < arquivos.length; i++) {
				nameFile = arquivos[i].getName();
				ProcessBuilder pb = new ProcessBuilder(arquivos[i].getPath());
				System.out.println(arquivos[i]);
				pb.inheritIO();
				Process p = pb.start();
				p.waitFor();
				logger.info("Script executado com sucesso: " + nameFile);
				p.destroy();
			}
		} catch (Throwable e) {
			logger.error("Script falhou ao ser executado: " + nameFile);
			e.printStackTrace();
		}
	}
}
