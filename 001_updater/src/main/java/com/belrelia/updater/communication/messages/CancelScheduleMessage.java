/*
 * Request asking a node to cancel a scheduled update or rollback of one application version.
 * Beyond the route and the node tree it inherits, it carries only the version and the schedule
 * type.
 */
package com.belrelia.updater.communication.messages;

import com.belrelia.updater.api.ApplicationVersion;

/**
 * Classe para cancelar o schedule.
 *
 */
public class CancelScheduleMessage extends UpdaterRequestMessage {


	private static final long serialVersionUID = -7842727044386796226L;

	/**
	 * Versão de aplicação.
	 */
	private ApplicationVersion applicationVersion = null;
	
	/**
	 * tipo de schedule a ser cancelado.
	 */
	private ScheduleType schedulerType = null;


	/**
	 * 
	 * @return applicationVersion
	 */
	public ApplicationVersion getApplicationVersion() {
		return applicationVersion;
	}


	public void setApplicationVersion(ApplicationVersion applicationVersion) {
		this.applicationVersion = applicationVersion;
	}


	/**
	 * 
	 * @return tipo do schedule.
	 */
	public ScheduleType getSchedulerType() {
		return schedulerType;
	}


	public void setSchedulerType(ScheduleType schedulerType) {
		this.schedulerType = schedulerType;
	}


	/**
	 * The inherited route, tree and current node are left out of this text.
	 */
	public String toString() {
		return "CancelScheduleMessage [applicationVersion=" + applicationVersion + ", " +
				"schedulerType=" + schedulerType + "]";
	}

	

	
}
