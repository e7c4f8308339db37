/*
 * Configuration subclass with no added fields; toString prefixes "HotDeploy " to the inherited
 * text.
 */
package com.belrelia.updater.config;

public class HotDeployConfiguration extends Configuration {

	@Override
	public String toString() {
		return "HotDeploy " + super.toString();
	}
	
}
