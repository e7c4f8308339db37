/*
 * Holds one configuration object for each updater area: hot deploy, downloader, communication,
 * network server, installer, Oracle Forms and script runners. It exposes them through getters.
 * There are no setters, so each getter returns the object created in the constructor for the whole
 * lifetime of the holder.
 */
package com.belrelia.updater;

import com.belrelia.updater.config.CommunicationConfiguration;
import com.belrelia.updater.config.DownloaderConfiguration;
import com.belrelia.updater.config.HotDeployConfiguration;
import com.belrelia.updater.config.InstallerConfiguration;
import com.belrelia.updater.config.NetworkServerConfiguration;
import com.belrelia.updater.config.OracleFormsConfiguration;
import com.belrelia.updater.config.ScriptRunnersConfiguration;

public class UpdaterConfiguration {

	private HotDeployConfiguration hotDeployConfiguration;
	private DownloaderConfiguration downloaderConfiguration;
	private CommunicationConfiguration communicationConfiguration;
	private NetworkServerConfiguration networkServerConfiguration;
	private InstallerConfiguration installerConfiguration;
	private OracleFormsConfiguration oracleFormsConfiguration;
	private ScriptRunnersConfiguration scriptRunnersConfiguration;

	/**
	 * Each section is built with its own no-argument constructor, so no getter returns null after
	 * construction.
	 */
	public UpdaterConfiguration() {
		hotDeployConfiguration = new HotDeployConfiguration();
		downloaderConfiguration = new DownloaderConfiguration();
		communicationConfiguration = new CommunicationConfiguration();
		networkServerConfiguration = new NetworkServerConfiguration();
		installerConfiguration = new InstallerConfiguration();
		oracleFormsConfiguration = new OracleFormsConfiguration();
		scriptRunnersConfiguration = new ScriptRunnersConfiguration();
	}

	public HotDeployConfiguration getHotDeployConfiguration() {
		return hotDeployConfiguration;
	}

	public DownloaderConfiguration getDownloaderConfiguration() {
		return downloaderConfiguration;
	}

	public CommunicationConfiguration getCommunicationConfiguration() {
		return communicationConfiguration;
	}

	public NetworkServerConfiguration getNetworkServerConfiguration() {
		return networkServerConfiguration;
	}

	public InstallerConfiguration getInstallerConfiguration() {
		return installerConfiguration;
	}

	public OracleFormsConfiguration getOracleFormsConfiguration() {
		return oracleFormsConfiguration;
	}

	public ScriptRunnersConfiguration getScriptRunnersConfiguration() {
		return scriptRunnersConfiguration;
	}

	@Override
	public String toString() {
		// Prints each section through its own toString, on a separate tab-indented line between
		// brackets.
		return "UpdaterConfiguration [\n\t"+hotDeployConfiguration+"\n\t"+downloaderConfiguration+"\n\t"+communicationConfiguration+"\n\t"+networkServerConfiguration+"\n\t"+installerConfiguration+"\n\t"+oracleFormsConfiguration+"\n\t"+scriptRunnersConfiguration+"\n]";
	}


}
