package com.belrelia.updater.communication.messages;

import com.belrelia.updater.api.ApplicationVersion;

/**
 * Mensagem para agendar um rollback no UpdateManager.
 * 
 *
 */
public class RollbackSchedulerMessage extends SchedulerMessage {


	private static final long serialVersionUID = -1707947135897542790L;

	
	/**
	 * Versão para efetuar o rollback.
	 */
	private ApplicationVersion rollbackVersion = null;

	
	/**
	 * 
	 * @return versão para efetuar o rollback.
	 */
	public ApplicationVersion getRollbackVersion() {
		return rollbackVersion;
	}



	/**
	 * No null check; a null version prints as "rollbackVersion=null".
	 */
	public void setRollbackVersion(ApplicationVersion rollbackVersion) {
		this.rollbackVersion = rollbackVersion;
	}


	@Override
	public String toString() {

		// The super part adds only the date, e.g. "RollbackSchedulerMessage [rollbackVersion=v,
		// scheduleDate=null]".
		return "RollbackSchedulerMessage [rollbackVersion=" + rollbackVersion + ", " +
				super.toString() + "]";

	}
	
}
