/*
 * An UpdaterException subtype for an invalid package, built from a message and, when known, its
 * cause.
 */
package com.belrelia.updater.install;

import com.belrelia.updater.api.UpdaterException;

public class InvalidPackageException extends UpdaterException {

	private static final long serialVersionUID = 955995868L;

	public InvalidPackageException(String message) {
		super(message);
	}

	public InvalidPackageException(String message, Throwable cause) {
		super(message, cause);
	}
}
