/*
 * Checked updater error for communication failures, with a message and optionally the underlying
 * cause; callers can catch it as UpdaterException.
 */
package com.belrelia.updater.communication;

import com.belrelia.updater.api.UpdaterException;

public class CommunicationException extends UpdaterException {

	private static final long serialVersionUID = 830730606L;

	public CommunicationException(String message) {
		super(message);
	}

	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
