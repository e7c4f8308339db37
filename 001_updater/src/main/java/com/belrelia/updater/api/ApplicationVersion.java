/*
 * Adds a version and a free-text description to an application. Identity becomes vendor, id and
 * version, while the description stays out of equals and hashCode.
 */
package com.belrelia.updater.api;

/**
 * Uma versão de uma aplicação. Os nomes dos campos são os elementos do update.xml
 * (vendor, id, version, description).
 */
public class ApplicationVersion extends Application {

	private static final long serialVersionUID = 2311467064869370952L;

	private Version version;

	private String description;

	public ApplicationVersion() {
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + ((version == null) ? 0 : version.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		// The cast runs only after super.equals has matched the runtime class. Version.equals
		// compares parsed parts, so "1.0" and "1.0.0" count as the same version.
		return super.equals(obj) && equalsText(version, ((ApplicationVersion) obj).version);
	}

	@Override
	public String toString() {
		return "ApplicationVersion [vendor=" + getVendor() + ", id=" + getId() + ", version=" + version + "]";
	}
}
