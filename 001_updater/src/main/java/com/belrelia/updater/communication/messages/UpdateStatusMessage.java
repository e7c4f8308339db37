package com.belrelia.updater.communication.messages;

import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.api.ApplicationVersion;

import java.util.Calendar;

/**
 * Classe de resposta enviado pelo UpdateManager após efetuar alguma ação do agendamento da atualização da versão.
 * 
 *
 */
public class UpdateStatusMessage extends UpdaterResponseMessage {


	/**
	 * Every field starts null and has no check, so receivers can get partly filled status
	 * messages.
	 */
	private static final long serialVersionUID = -212698051661774723L;

	/**
	 * Data do agendamento.
	 */
	private Calendar scheduleDate = null;
	
	/**
	 * Versão de aplicação.
	 */
	private ApplicationVersion applicationVersion = null;

	/**
	 * Nó que foi atualizado.
	 */
	private UpdaterIdentifier nodeUpdatedIdentifier;

	/**
	 * Status da atualização.
	 */
	private ScheduleStatus status;

	/**
	 * tipo de schedule.
	 */
	private ScheduleType type;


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
	 * @return the nodeUpdatedIdentifier
	 */
	public UpdaterIdentifier getNodeUpdatedIdentifier() {
		return nodeUpdatedIdentifier;
	}


	/**
	 * @param nodeUpdatedIdentifier the nodeUpdatedIdentifier to set
	 */
	public void setNodeUpdatedIdentifier(UpdaterIdentifier nodeUpdatedIdentifier) {
		this.nodeUpdatedIdentifier = nodeUpdatedIdentifier;
	}


	/**
	 * @return the status
	 */
	public ScheduleStatus getStatus() {
		return status;
	}


	/**
	 * @param status the status to set
	 */
	public void setStatus(ScheduleStatus status) {
		// Holds one ScheduleStatus value, or null if never set.
		this.status = status;
	}


	@Override
	public String toString() {
		// Leaves out scheduleDate and type, so an update status and a rollback status can log the
		// same text.
		return "UpdateStatusMessage [applicationVersion=" + applicationVersion + ", " +
				"nodeUpdatedIdentifier=" + nodeUpdatedIdentifier + ", status="
				+ status + "]";
	}


	/**
	 * 
	 * @return scheduleDate
	 */
	public Calendar getScheduleDate() {
		return scheduleDate;
	}


	/**
	 * The Calendar is kept by reference; the caller's later changes show up here.
	 */
	public void setScheduleDate(Calendar scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

	
	/**
	 * @return type
	 */
	public ScheduleType getType() {
		return type;
	}


	public void setType(ScheduleType type) {
		this.type = type;
	}


}
