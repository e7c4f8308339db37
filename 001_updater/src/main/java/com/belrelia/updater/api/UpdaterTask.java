package com.belrelia.updater.api;

/**
 * Interface para fazer a atualização da aplicação. 
 * 
 *
 */
public interface UpdaterTask {

	/**
	 * Each task has validate, restore and update steps; each step reports failure with
	 * UpdaterException.
	 */
	public String getDescription();
	
	public void validate() throws UpdaterException;
	
	public void restore() throws UpdaterException;
	
	public void update() throws UpdaterException;
	
}
