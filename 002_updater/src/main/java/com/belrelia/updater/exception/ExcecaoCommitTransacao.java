/*
 * Wraps a cause in ApplicationException's generic 500 JSON error, adding nothing else.
 */
package com.belrelia.updater.exception;

public class ExcecaoCommitTransacao extends ApplicationException {

	private static final long serialVersionUID = -5112341290420641360L;
	
	public ExcecaoCommitTransacao(Throwable e) {
		super(e);
	}

}
