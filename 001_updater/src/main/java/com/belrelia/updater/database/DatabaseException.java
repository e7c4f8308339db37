/*
 * Checked updater error raised by the local database DAOs, wrapping the underlying failure as the
 * cause where there is one.
 */
package com.belrelia.updater.database;

import com.belrelia.updater.api.UpdaterException;

public class DatabaseException extends UpdaterException {

	private static final long serialVersionUID = 972353761L;

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
