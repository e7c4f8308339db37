/*
 * JPA entity for a package version uploaded to the repository, tied to its product. The VERSION
 * column is mapped twice: version goes through VersionConverter and is the field written on insert
 * and update, while versionStr reads the same column back as plain text. The deleted string flag
 * is converted for JSON by the boolean-string pair.
 */
package com.belrelia.updater.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.domain.converter.BooleanStringDeserializer;
import com.belrelia.updater.domain.converter.BooleanStringSerializer;
import com.belrelia.updater.domain.converter.VersionConverter;
import com.belrelia.updater.domain.converter.VersionDeserializer;
import com.belrelia.updater.domain.converter.VersionSerializer;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

/**
 * Versão de pacote enviada ao repositório. versionStr lê a mesma coluna de version, como texto,
 * para filtros e ordenação; só version é gravada.
 */
@Entity
public class UploadedVersion extends Pojo {

	private static final long serialVersionUID = -4469005532357826658L;

	@Id
	@SequenceGenerator(name = "SEQ_UPLOADED_VERSION", sequenceName = "SEQ_UPLOADED_VERSION", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_UPLOADED_VERSION")
	private Long uuid;

	/**
	 * Product this version belongs to; many versions can share one ApplicationId.
	 */
	@ManyToOne
	private ApplicationId applicationId;

	/**
	 * What lands in VERSION is the converted form from VersionConverter, which versionStr then
	 * reads back as text.
	 */
	@Column(name = "VERSION")
	@Convert(converter = VersionConverter.class)
	@JsonSerialize(using = VersionSerializer.class)
	@JsonDeserialize(using = VersionDeserializer.class)
	private Version version;

	/**
	 * insertable and updatable false make this a read-only view: setVersionStr changes only the
	 * object, never the stored value, which is filled in when the entity is loaded.
	 */
	@Column(name = "VERSION", insertable = false, updatable = false)
	private String versionStr;

	private String description;

	@JsonSerialize(using = BooleanStringSerializer.class)
	@JsonDeserialize(using = BooleanStringDeserializer.class)
	private String deleted;

	public UploadedVersion() {
	}

	@Override
	public Long getUuid() {
		return uuid;
	}

	@Override
	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public ApplicationId getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(ApplicationId applicationId) {
		this.applicationId = applicationId;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public String getVersionStr() {
		return versionStr;
	}

	public void setVersionStr(String versionStr) {
		this.versionStr = versionStr;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

}
