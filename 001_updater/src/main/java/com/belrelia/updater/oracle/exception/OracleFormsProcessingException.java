/*
 * Checked exception whose constructors only pass their arguments on to Exception, so callers must
 * catch or declare it.
 */
package com.belrelia.updater.oracle.exception;

public class OracleFormsProcessingException extends Exception {

	/**
	 * Fixed value keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 1L;

	public OracleFormsProcessingException() {
		super();
	}

	/**
	 * Passing false for writableStackTrace skips filling in the stack trace.
	 */
	public OracleFormsProcessingException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public OracleFormsProcessingException(String message, Throwable cause) {
		super(message, cause);
	}

	public OracleFormsProcessingException(String message) {
		super(message);
	}

	public OracleFormsProcessingException(Throwable cause) {
		super(cause);
	}

}
