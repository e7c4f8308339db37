/*
 * Callback contract for the start and end of the forms process.
 */
package com.belrelia.updater.listener;

public interface OracleFormsListener {
	public void iniciadoProcesso();

	public void finalizadoProcesso();
}
