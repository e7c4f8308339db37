/*
 * Plain serializable holder of the scheduling screen's filter fields. Every field is a String, the
 * date and status included. OrdenacaoDTO subclasses it to reuse the same six column names as sort
 * directions.
 */
package com.belrelia.updater.dto;

import java.io.Serializable;

/**
 * Valores de filtro da tela de agendamentos; vazio ou nulo não filtra.
 */
public class FiltroDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String appDescription;
	private String atualizador;
	private String parent;
	/**
	 * Kept as text, not a Date; nothing here parses it.
	 */
	private String scheduleDate;
	private String status;
	private String version;

	public String getAppDescription() {
		return appDescription;
	}

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	public String getAtualizador() {
		return atualizador;
	}

	public void setAtualizador(String atualizador) {
		this.atualizador = atualizador;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getScheduleDate() {
		return scheduleDate;
	}

	public void setScheduleDate(String scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
