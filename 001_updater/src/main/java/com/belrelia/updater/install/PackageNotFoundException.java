package com.belrelia.updater.install;

import com.belrelia.updater.api.UpdaterException;

/**
 * O pacote (.pkg) não está na pasta de downloads.
 */
public class PackageNotFoundException extends UpdaterException {

	private static final long serialVersionUID = 8817392846315521074L;

	public PackageNotFoundException(String message) {
		super(message);
	}
}
