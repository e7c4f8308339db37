package com.belrelia.updater.dto.responses;

import com.belrelia.updater.domain.ApplicationId;
import com.belrelia.updater.domain.Scheduling;

import java.text.SimpleDateFormat;

/**
 * Agendamento como o agente o lê (communication.rest.model.Scheduling): data no formato
 * yyyy-MM-dd'T'HH:mm:ss.SSS, uuid da versão enviada e o produto como "vendor - id".
 */
public class SchedulingResponseDTO {

	private Long uuid;
	private String scheduleDate;
	private Long uploadedVersion;
	private String version;
	private String applicationDesc;
	private String vendor;
	private String applicationId;

	public SchedulingResponseDTO() {
	}

	public SchedulingResponseDTO(Scheduling scheduling) {
		ApplicationId appId = scheduling.getUploadedVersion().getApplicationId();
		this.uuid = scheduling.getUuid();
		this.scheduleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(scheduling.getScheduleDate());
		this.uploadedVersion = scheduling.getUploadedVersion().getUuid();
		this.version = scheduling.getUploadedVersion().getVersion().toString();
		this.vendor = appId.getVendor();
		this.applicationId = appId.getId();
		this.applicationDesc = vendor + " - " + applicationId;
	}

	public Long getUuid() {
		return uuid;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public String getScheduleDate() {
		return scheduleDate;
	}

	public void setScheduleDate(String scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

	public Long getUploadedVersion() {
		return uploadedVersion;
	}

	public void setUploadedVersion(Long uploadedVersion) {
		this.uploadedVersion = uploadedVersion;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getApplicationDesc() {
		return applicationDesc;
	}

	public void setApplicationDesc(String applicationDesc) {
		this.applicationDesc = applicationDesc;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

}
