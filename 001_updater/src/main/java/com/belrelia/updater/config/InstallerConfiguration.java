/*
 * Configuration subclass with no added fields; toString prefixes "Installer " to the inherited
 * text.
 */
package com.belrelia.updater.config;

public class InstallerConfiguration extends Configuration {

	@Override
	public String toString() {
		return "Installer " + super.toString();
	}
	
}
