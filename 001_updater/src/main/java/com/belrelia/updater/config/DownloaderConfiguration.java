/*
 * Configuration subclass with no added fields; toString prefixes "Downloader " to the inherited
 * text.
 */
package com.belrelia.updater.config;

public class DownloaderConfiguration extends Configuration {
	
	@Override
	public String toString() {
		return "Downloader " + super.toString();
	}
	
}
