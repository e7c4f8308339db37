package com.belrelia.updater.api;

import java.io.File;

/**
 * Classe para atualização de sistemas web.
 * 
 */
public abstract class ApplicationUpdater extends Updater {

	
	/**
	 * Subclasses supply the application's root directory and its current version string.
	 */
	public abstract File getRootPath();
	
	
	public abstract String getVersion();	

}
