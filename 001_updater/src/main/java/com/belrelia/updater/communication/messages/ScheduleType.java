package com.belrelia.updater.communication.messages;

/**
 * Tipo de operação schedulada.
 *
 */
public enum ScheduleType {
	
	/**
	 * Operação de update.
	 */
	UPDATE,
	
	/**
	 * Operação de rollback.
	 */
	ROLLBACK
		
}
