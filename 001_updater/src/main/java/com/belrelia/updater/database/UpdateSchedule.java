/*
 * Holds one update schedule: the application version, its UpdateStatus, the schedule and install
 * dates, and an attached download. Equality and hash code use only the application version. Two
 * schedules for the same version with different status, dates or download are therefore equal, and
 * one replaces the other in a HashSet or as a map key.
 */
package com.belrelia.updater.database;

import com.belrelia.updater.api.ApplicationVersion;

import java.util.Calendar;

/**
 * Agendamento de atualização de uma versão de aplicação (tabela UPDATE_SCHEDULE). O download
 * associado não é gravado com o agendamento. Igualdade pela versão da aplicação (chave da tabela).
 */
public class UpdateSchedule extends Schedule {

	private ApplicationVersion applicationVersion = null;

	private UpdateStatus status = null;

	private Calendar scheduleDate = null;

	private Calendar installDate = null;

	/**
	 * Left out of equals, hashCode and toString; it is only carried alongside the schedule.
	 */
	private ApplicationUpdateDownload download = null;

	public ApplicationVersion getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(ApplicationVersion applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public UpdateStatus getStatus() {
		return status;
	}

	public void setStatus(UpdateStatus status) {
		this.status = status;
	}

	public Calendar getScheduleDate() {
		return scheduleDate;
	}

	public void setScheduleDate(Calendar scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

	public Calendar getInstallDate() {
		return installDate;
	}

	public void setInstallDate(Calendar installDate) {
		this.installDate = installDate;
	}

	public ApplicationUpdateDownload getDownload() {
		return download;
	}

	public void setDownload(ApplicationUpdateDownload download) {
		this.download = download;
	}

	@Override
	public int hashCode() {
		// A null version hashes to 0, which agrees with equals treating two null versions as
		// equal.
		return applicationVersion == null ? 0 : applicationVersion.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// UpdateSchedule, even with the same version.
		if (obj == null || getClass() != obj.getClass())
			return false;
		UpdateSchedule other = (UpdateSchedule) obj;
		return applicationVersion == null ? other.applicationVersion == null : applicationVersion.equals(other.applicationVersion);
	}

	@Override
	public String toString() {
		return "UpdateSchedule [" + applicationVersion + ", status=" + status + ", scheduleDate="
				+ (scheduleDate == null ? null : scheduleDate.getTime()) + ", installDate=" + (installDate == null ? null : installDate.getTime()) + "]";
	}
}
