/*
 * Holds the update package file and its update descriptor for one update run; Updater.getResource
 * hands both to ZipManager, so both should be set before any resource is read.
 */
package com.belrelia.updater.api;

import com.belrelia.updater.descriptor.UpdateDescriptor;

import java.io.File;

public class ApplicationUpdaterContext {


	/**
	 * Starts as null and stays null until the constructor or setter assigns it; no null check is
	 * made here.
	 */
	private File packagePath = null;


	private UpdateDescriptor updateDescriptor = null;
	

	public ApplicationUpdaterContext(File packagePath, UpdateDescriptor updateDescriptor) {
		super();
		this.packagePath = packagePath;
		this.updateDescriptor = updateDescriptor;
	}


	public UpdateDescriptor getUpdateDescriptor() {
		return updateDescriptor;
	}


	public void setUpdateDescriptor(UpdateDescriptor updateDescriptor) {
		this.updateDescriptor = updateDescriptor;
	}


	public File getPackagePath() {
		return packagePath;
	}


	public void setPackagePath(File packagePath) {
		this.packagePath = packagePath;
	}

	
	
}
