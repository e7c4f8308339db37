/*
 * Raised when no seed yields a package; the cause constructor keeps the last seed's error.
 */
package com.belrelia.updater.download;

import com.belrelia.updater.api.UpdaterException;

public class DownloadException extends UpdaterException {

	private static final long serialVersionUID = 6041490L;

	public DownloadException(String message) {
		super(message);
	}

	public DownloadException(String message, Throwable cause) {
		super(message, cause);
	}
}
