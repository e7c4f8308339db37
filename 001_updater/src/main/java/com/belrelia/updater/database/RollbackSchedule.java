/*
 * Holds one rollback schedule as plain state: the base version to return to, its RollbackStatus
 * and the rollback date. Each field stays null until set, and toString renders the whole schedule
 * for logs.
 */
package com.belrelia.updater.database;

import com.belrelia.updater.api.ApplicationVersion;

import java.util.Calendar;

/**
 * Agendamento de rollback de uma versão base (tabela ROLLBACK_SCHEDULE).
 */
public class RollbackSchedule extends Schedule {

	private ApplicationVersion baseVersion = null;

	private RollbackStatus status = null;

	private Calendar rollbackDate = null;

	public ApplicationVersion getBaseVersion() {
		return baseVersion;
	}

	public void setBaseVersion(ApplicationVersion baseVersion) {
		this.baseVersion = baseVersion;
	}

	public RollbackStatus getStatus() {
		return status;
	}

	public void setStatus(RollbackStatus status) {
		this.status = status;
	}

	public Calendar getRollbackDate() {
		return rollbackDate;
	}

	public void setRollbackDate(Calendar rollbackDate) {
		this.rollbackDate = rollbackDate;
	}

	@Override
	public String toString() {
		// The Calendar is printed through getTime(), which gives a readable Date instead of
		// Calendar's field dump; a null date prints as null.
		return "RollbackSchedule [" + baseVersion + ", status=" + status + ", rollbackDate=" + (rollbackDate == null ? null : rollbackDate.getTime()) + "]";
	}
}
