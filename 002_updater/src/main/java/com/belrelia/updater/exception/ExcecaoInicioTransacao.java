/*
 * Like its siblings, wraps a cause into the generic 500 JSON error.
 */
package com.belrelia.updater.exception;

public class ExcecaoInicioTransacao extends ApplicationException {

	private static final long serialVersionUID = -2698061955253158517L;
	
	public ExcecaoInicioTransacao(Throwable e) {
		super(e);
	}

}
