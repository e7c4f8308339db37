/*
 * Carries only ids, not entities, plus one scheduleDate shared by every node in the list.
 */
package com.belrelia.updater.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Um pacote (uuid da versão enviada) agendado para vários nós de uma vez.
 */
public class SchedulingBatchDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long uploadedVersion;
	private List<Long> applicationID;
	/**
	 * A single date applies to the whole batch.
	 */
	private Date scheduleDate;

	public Long getUploadedVersion() {
		return uploadedVersion;
	}

	public void setUploadedVersion(Long uploadedVersion) {
		this.uploadedVersion = uploadedVersion;
	}

	public List<Long> getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(List<Long> applicationID) {
		this.applicationID = applicationID;
	}

	public Date getScheduleDate() {
		return scheduleDate;
	}

	public void setScheduleDate(Date scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

}
