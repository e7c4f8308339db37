/*
 * Reacts to the start and end of the forms application session. A start event records the current
 * time and sets a flag. An end event stops the updater service and terminates the JVM. A single
 * lazily created instance is shared.
 */
package com.belrelia.updater.listener;

import com.belrelia.updater.ApplicationUpdaterService;

import org.apache.log4j.Logger;

public class OracleFormsAppListener implements OracleFormsListener {
	private static OracleFormsAppListener instance = null;
	final static Logger logger = Logger.getLogger(OracleFormsAppListener.class);

	/**
	 * Guarda o horario de início da sessão de formulário
	 */
	private Long inicioProcesso = 0l;


	/**
	 * Monitora se o processo foi iniciado
	 */
	private boolean processoIniciado = false;

	@Override
	public void iniciadoProcesso() {
		inicioProcesso = System.currentTimeMillis();
		processoIniciado = true;

	}

	@Override
	public void finalizadoProcesso() {
		logger.info("O APPLICATION_UPDATER SERÁ FINALIZADO");
		ApplicationUpdaterService.getInstance().stop();
		// Exits the JVM, so listeners after this one in the firer's list are never called.
		System.exit(0);
	}

	private OracleFormsAppListener() {
		// Stamping the time here keeps getInicioProcesso meaningful even before any start event.
		inicioProcesso = System.currentTimeMillis();
	}

	public static OracleFormsAppListener getInstance() {
		if (instance == null) {
			instance = new OracleFormsAppListener();
		}

		return instance;
	}

	public Long getInicioProcesso() {
		return inicioProcesso;
	}

	public void setInicioProcesso(Long inicioProcesso) {
		this.inicioProcesso = inicioProcesso;
	}

	public boolean isProcessoIniciado() {
		return processoIniciado;
	}

	public void setProcessoIniciado(boolean processoIniciado) {
		this.processoIniciado = processoIniciado;
	}
}
