/*
 * Holds a five-part version number as separate ints and converts it to and from the Version API
 * type. toString, which getVersao also exposes as the versao property, formats each part and joins
 * the parts with dots.
 */
package com.belrelia.updater.dto;

import com.belrelia.updater.api.Version;
import com.belrelia.updater.util.UpdaterUtil;

public class VersionDTO {

	private int major;
	private int minor;
	private int revision;
	private int build;
	private int patch;
	
	public String getVersao() {
		return toString();
	}
	
	
	public int getMajor() {
		return major;
	}
	public void setMajor(int major) {
		this.major = major;
	}
	public int getMinor() {
		return minor;
	}
	public void setMinor(int minor) {
		this.minor = minor;
	}
	public int getRevision() {
		return revision;
	}
	public void setRevision(int revision) {
		this.revision = revision;
	}
	public int getBuild() {
		return build;
	}
	public void setBuild(int build) {
		this.build = build;
	}
	public int getPatch() {
		return patch;
	}
	public void setPatch(int patch) {
		this.patch = patch;
	}
	
	
	@Override
	public String toString() {
		
		return getFormattedVersionNumber(major) + "." + getFormattedVersionNumber(minor) + "." + getFormattedVersionNumber(revision) + "." + getFormattedVersionNumber(build) + "." + getFormattedVersionNumber(patch); 
	}
	
	private String getFormattedVersionNumber(int versionValue) {
		// Each part goes through UpdaterUtil.fillText with the fill character '0', width 3 and the
		// flag true.
		return UpdaterUtil.fillText("" + versionValue, '0', 3, true);
	}
	
	
	
	/**
	 * A null Version yields an all-zero DTO rather than null.
	 */
	public static VersionDTO fromEntity(Version v) {
		VersionDTO retorno = new VersionDTO();
		if (v == null) {
			return new VersionDTO(0, 0, 0, 0, 0);
		}
		retorno.setBuild(v.getBuild());
		retorno.setMajor(v.getMajor());
		retorno.setMinor(v.getMinor());
		retorno.setPatch(v.getPatch());
		retorno.setRevision(v.getRevision());
		return retorno;
	}
	
	
	/**
	 * Passes major, minor, revision, build and patch by position, the same order used by the
	 * five-argument constructor here.
	 */
	public Version toEntity() {
		return new Version(major, minor,
				revision, build, patch);
	}
	public VersionDTO(int major, int minor, int revision, int build, int patch) {
		super();
		this.major = major;
		this.minor = minor;
		this.revision = revision;
		this.build = build;
		this.patch = patch;
	}

	public VersionDTO() {
	}

}
