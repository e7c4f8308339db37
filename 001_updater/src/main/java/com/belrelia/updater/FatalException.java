package com.belrelia.updater;

import com.belrelia.updater.api.UpdaterException;

/**
 * Erro que não se resolve com uma nova tentativa (ex.: pacote com dependência inconsistente).
 */
public class FatalException extends UpdaterException {

	private static final long serialVersionUID = 6150467226960262519L;

	public FatalException(String message) {
		super(message);
	}
}
