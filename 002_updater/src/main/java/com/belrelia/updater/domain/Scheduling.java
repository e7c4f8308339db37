/*
 * Abstract JPA base of the scheduling rows: which uploaded package goes to which node, when, and
 * in what status. Subclasses share the one SCHEDULING table under single-table inheritance.
 * Jackson writes the concrete class name into the JSON so that reading it rebuilds the right
 * subclass.
 */
package com.belrelia.updater.domain;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.belrelia.updater.communication.messages.ScheduleStatus;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Agendamento de um pacote para um nó. Update, Cancel e Rollback dividem a tabela SCHEDULING,
 * distinguidos pela coluna DTYPE; no JSON o tipo vai pelo nome da classe ("@class"), o mesmo
 * nome que a tela recebe em TIPOS.
 */
@Entity
@Table(name = "SCHEDULING")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class Scheduling extends Pojo {

	private static final long serialVersionUID = 2453457208213406880L;

	@Id
	@SequenceGenerator(name = "SEQ_SCHEDULING", sequenceName = "SEQ_SCHEDULING", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_SCHEDULING")
	private Long uuid;

	/**
	 * The package version to apply; many schedulings can point at one UploadedVersion.
	 */
	@ManyToOne
	private UploadedVersion uploadedVersion;

	@ManyToOne
	private Application application;

	/**
	 * Stored as a full timestamp, date and time of day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date scheduleDate;

	/**
	 * Stored by constant name, so renaming a ScheduleStatus constant leaves existing rows
	 * unreadable, while reordering the constants is harmless.
	 */
	@Enumerated(EnumType.STRING)
	private ScheduleStatus status;

	@Override
	public Long getUuid() {
		return uuid;
	}

	@Override
	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public UploadedVersion getUploadedVersion() {
		return uploadedVersion;
	}

	public void setUploadedVersion(UploadedVersion uploadedVersion) {
		this.uploadedVersion = uploadedVersion;
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public Date getScheduleDate() {
		return scheduleDate;
	}

	public void setScheduleDate(Date scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

	public ScheduleStatus getStatus() {
		return status;
	}

	public void setStatus(ScheduleStatus status) {
		this.status = status;
	}

}
