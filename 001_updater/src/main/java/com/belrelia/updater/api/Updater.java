package com.belrelia.updater.api;

import com.belrelia.updater.install.ZipManager;

import java.util.List;
import java.util.zip.ZipException;

/**
 * Classe base para atualização de sistemas.
 * 
 */
abstract class Updater {
	
	/**
	 * Stays null until setContext is called, and getResource depends on it.
	 */
	private ApplicationUpdaterContext context = null;
	
	/**
	 * 
	 * @return lista de tasks para a atualização.
	 */
	public abstract List<UpdaterTask> getUpdaterTasks();
	

	/**
	 * 
	 * @return conteúdo do resource no pacote de atualização.
	 * @throws UpdaterException 
	 */
	public byte[] getResource( String name ) throws UpdaterException {
		
		try {
			// The context must be set first, or getContext() returns null and this throws
			// NullPointerException.
			return ZipManager.getResource(getContext().getPackagePath(), name, getContext().getUpdateDescriptor());
		} catch ( ZipException e ) {
			// Only ZipException is wrapped, and the resource name goes into the message.
			throw new UpdaterException("Erro ao obter resource '" + name + "'!", e);
		}
		
	}
	
	
	public abstract void doBefore() throws UpdaterException;

	
	public abstract void doAfter() throws UpdaterException;


	public ApplicationUpdaterContext getContext() {
		return context;
	}


	public void setContext(ApplicationUpdaterContext context) {
		this.context = context;
	}

}
