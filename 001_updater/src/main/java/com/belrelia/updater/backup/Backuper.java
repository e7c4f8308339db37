package com.belrelia.updater.backup;

import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.descriptor.UpdateDescriptor;
import com.belrelia.updater.install.ZipManager;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe para fazer backups dos arquivos de versão.
 * 
 */
public class Backuper {


	private static Backuper instance = null;

	private Backuper () {
		
	}
	
	/**
	 * 
	 * @return instance 
	 */
	public static Backuper getInstance () {
		// Created on the first call and reused after that.
		if (instance == null)
			instance = new Backuper();
		
		return instance;
	}
	
	
	/**
	 * Efetua o backup da versão.
	 * 
	 * @param updateDescriptor
	 * @param backupPaths
	 * @param rootPath
	 * @return arquivo de backup criado
	 * @throws UpdaterException
	 */
	public File backup (UpdateDescriptor updateDescriptor, Set<File> backupPaths, File rootPath) throws UpdaterException {

		File backupPath = null;
		
		// A null or empty set only logs an error, and the backup zip is still written with no
		// entries.
		if ( backupPaths == null || backupPaths.size() == 0 )
			logger.error("Não existe nenhum arquivo para backup na versão! Pacote de backup será criado zerado!");
		
		// The descriptor is passed where an ApplicationVersion is expected, so UpdateDescriptor
		// must be one.
		final File backupTempPath = getBackupFilePath(updateDescriptor);
		
		try {
			
			ZipManager.createZipFile(backupTempPath, rootPath, backupPaths);
			
			// Assigned only after the zip is written, so a failed write never returns a path.
			backupPath = backupTempPath;
			
		} catch (UpdaterException e) {
			// Rethrown as is so it is not wrapped a second time; IOException is wrapped with its
			// message.
			throw e;			
		} catch (IOException e) {
			throw new UpdaterException("Erro ao criar o backup! " + e.getMessage(), e);
		} 

		return backupPath;
		
	}


	/**
	 * Retorna o arquivo de backup de uma versão.
	 * 
	 * @param applicationVersion
	 * @return arquivo de backup.
	 * 
	 * @throws UpdaterException 
	 */
	public static File getBackupFilePath (ApplicationVersion applicationVersion) throws UpdaterException {

		final String alias = applicationVersion.getId();
		
		final File backupPath = UpdaterUtil.getUpdaterRelativePath("backup",
				applicationVersion.getVendor(), alias);
		
		try {
			// The directory is created on every call, even when the caller only needs the path.
			UpdaterUtil.createDirectories(backupPath);
		} catch (IOException e) {
			throw new UpdaterException("Erro ao criar o diretório " + backupPath.getAbsolutePath(), e);
		}
		
		// For example, id "app" and version "2.1" give "app.2.1.bkp" under backup/<vendor>/app.
		final File backupFilePath = new File(backupPath, alias + "." + applicationVersion.getVersion() + ".bkp");
		
		return backupFilePath;
		
	}


	/**
	 * Retona os paths para efetuar o backup.
	 * 
	 * @param updateDescriptor
	 * @param rootPath
	 * @param packagePath
	 * @return paths para backup.
	 * @throws UpdaterException
	 */
	public Set<File> getBackupPaths(UpdateDescriptor updateDescriptor, File rootPath, File packagePath) throws UpdaterException {

		final Set<File> zipBackupPaths = ZipManager.getPathsToBackup(packagePath, rootPath, updateDescriptor);
		
		final Set<File> backupPaths = new LinkedHashSet<File>();
		
		// A null result from ZipManager becomes an empty set, and the LinkedHashSet keeps
		// ZipManager's order.
		if ( zipBackupPaths != null )
			backupPaths.addAll(zipBackupPaths);
		
		return backupPaths;
		
	}
	
    /**
     * Logs to the logger named "ROOT", not to a per-class logger.
     */
    protected static final Logger logger = LoggerFactory.getLogger("ROOT");

	
}
