package com.belrelia.updater.config;

/**
 * Stores configuration related with the execution scripts.
 */
public class ScriptRunnersConfiguration extends Configuration {
	
	// keys
	public static final String KEY_LOG_DIR 						= "logDir";
	
	// default values
	public static final String DEFAULT_LOG_DIR = "/tmp/log";
	
	private String logDir 								= DEFAULT_LOG_DIR;
	
	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

}
