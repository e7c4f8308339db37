package com.belrelia.updater.download;

import com.belrelia.updater.descriptor.UpdateDescriptor;

import java.io.File;

/**
 * Um pacote baixado (.pkg), o seu descritor e o pacote do qual depende (o anterior na cadeia de
 * pacotes parciais; null se não houver).
 */
public class PackageFile {

	private File path = null;

	private UpdateDescriptor updateDescriptor = null;

	private PackageFile dependency = null;

	public File getPath() {
		return path;
	}

	public void setPath(File path) {
		this.path = path;
	}

	public UpdateDescriptor getUpdateDescriptor() {
		return updateDescriptor;
	}

	public void setUpdateDescriptor(UpdateDescriptor updateDescriptor) {
		this.updateDescriptor = updateDescriptor;
	}

	public PackageFile getDependency() {
		return dependency;
	}

	public void setDependency(PackageFile dependency) {
		this.dependency = dependency;
	}

	@Override
	public String toString() {
		return "PackageFile [path=" + path + ", dependency=" + dependency + "]";
	}
}
