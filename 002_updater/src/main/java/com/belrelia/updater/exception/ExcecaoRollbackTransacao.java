/*
 * Carries only a cause, reported through ApplicationException's fixed generic error text.
 */
package com.belrelia.updater.exception;

public class ExcecaoRollbackTransacao extends ApplicationException {

	private static final long serialVersionUID = 6760017933481177126L;
	
	public ExcecaoRollbackTransacao(Throwable e) {
		super(e);
	}

}
