/*
 * Checked base type of the updater's errors; the communication, database and fatal exceptions all
 * extend it.
 */
package com.belrelia.updater.api;

/**
 * Exceção base (verificada) do atualizador.
 */
public class UpdaterException extends Exception {

	private static final long serialVersionUID = -2468513578046925614L;

	public UpdaterException(String message) {
		super(message);
	}

	public UpdaterException(String message, Throwable cause) {
		super(message, cause);
	}
}
