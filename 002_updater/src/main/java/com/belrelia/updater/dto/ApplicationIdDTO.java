/*
 * Mirrors the ApplicationId entity field by field; fromEntity and toEntity copy uuid, id and
 * vendor in each direction.
 */
package com.belrelia.updater.dto;

import com.belrelia.updater.domain.ApplicationId;

public class ApplicationIdDTO {
	private Long uuid;
	private String vendor;
	private String id;
	
	/**
	 * Joins id and vendor with a hyphen, so id "A1" and vendor "V" give "A1-V"; a null part prints
	 * as "null".
	 */
	public String getDescription() {
		return id+"-"+vendor;
	}
	public static ApplicationIdDTO fromEntity(ApplicationId p) {
		ApplicationIdDTO retorno = new ApplicationIdDTO();
		retorno.setId(p.getId());
		retorno.setUuid(p.getUuid());
		retorno.setVendor(p.getVendor());
		return retorno;
	}

	public ApplicationId toEntity() {
		ApplicationId applicationId = new ApplicationId();
		applicationId.setId(getId());
		applicationId.setUuid(getUuid());
		applicationId.setVendor(getVendor());
		return applicationId;
	}

	public Long getUuid() {
		return uuid;
	}
	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}
	public String getVendor() {
		return vendor;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

}
