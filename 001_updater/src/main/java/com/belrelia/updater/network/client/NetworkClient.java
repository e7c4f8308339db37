/*
 * Base for clients that fetch files and versioned packages from a server. It holds the connection
 * address and credentials for subclasses, which define connecting, single-file download and
 * package download.
 */
package com.belrelia.updater.network.client;

import com.belrelia.updater.api.Version;
import com.belrelia.updater.download.DownloadException;

import java.io.Closeable;
import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base abstract class for network clients.
 */
public abstract class NetworkClient implements Closeable {
	/**
	 * IP address.
	 */
	protected String ip = null;

	/**
	 * User.
	 */
	protected String user = null;

	/**
	 * Password.
	 */
    protected byte [] password;

	/**
	 * Port.
	 */
	protected int port = 0;

	/**
	 * Logger.
	 */
	protected static final Logger logger = LoggerFactory
			.getLogger(NetworkClient.class);

	/**
	 * Creates an instance.
	 */
	public NetworkClient(String ip, int port, String user, byte[] password) {

		this.ip = ip;
		this.port = port;
		this.user = user;
		// Stores a copy, so later changes to the caller's array do not alter it; a null password
		// throws NullPointerException.
		this.password = password.clone();
	}

	public abstract boolean isConnected();

	public abstract File download(String remoteFileName, File localFile)
			throws DownloadException;

	/**
	 * Implementations return the local file, and EmbeddedFtpClient returns null when no package is
	 * found.
	 */
	public abstract File downloadPackage(String vendor, String applicationId,
			Version version) throws DownloadException;

}
