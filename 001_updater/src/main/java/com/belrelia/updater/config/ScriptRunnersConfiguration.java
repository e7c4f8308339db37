package com.belrelia.updater.config;

public class ScriptRunnersConfiguration extends Configuration {
	
	/** Chave para o diretório de log de script runners. */
	public final static String KEY_LOG_DIR = "logDir";
	
	/** Chave indicando se deve apagar o diretório de trabalho ao final da atualização. */
	public final static String KEY_DELETE_WORK_DIR = "update.script.runner.apagar.work.dir";
	
	/** Valor default para o diretório de log. */
	public final static String DEFAULT_LOG_DIR = "/tmp/log";
	
	/** Valor default indicando se deve apagar o diretório de trabalho ao final da atualização. */
	public final static String DEFAULT_DELETE_WORK_DIR = "true"; 
	
	/** Diretório de log de script runners. */
	private String logDir = DEFAULT_LOG_DIR;
	
	/** Indica se deve apagar o diretório de trabalho ao final da atualização. */
	private String deleteWorkDir = DEFAULT_DELETE_WORK_DIR;

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public String getDeleteWorkDir() {
		return deleteWorkDir;
	}

	public void setDeleteWorkDir(String deleteWorkDir) {
		this.deleteWorkDir = deleteWorkDir;
	}
	
	
	
}
