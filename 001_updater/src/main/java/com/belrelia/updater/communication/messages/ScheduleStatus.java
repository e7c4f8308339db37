package com.belrelia.updater.communication.messages;

/**
 * Status da atualização.
 * 
 *
 */
public enum ScheduleStatus {
	
	/**
	 * Atualização foi configurada no scheduler por restarts.
	 */
	NEW,
	
	/**
	 * Atualização pronta para ser processada.
	 */
	READY,
	
	/**
	 * Atualização em andamento.
	 */
	PROCESSING,
	
	/**
	 * Atualização executada com sucesso.
	 */
	SUCCESS,
	
	/**
	 * Atualização executada com erro.
	 */
	ERROR,
	
	/**
	 * Atualização não será feita porque foi cancelada.
	 */
	CANCELLED
		
}
