/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPClient (ftp4j is not served by Maven Central).
 * Only the members com.belrelia.updater.network.client.EmbeddedFtpClient calls, handed on to
 * org.apache.commons.net.ftp.FTPClient. As in ftp4j: passive mode and binary transfers; a
 * negative reply becomes an FTPException carrying the reply code.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();

	private boolean resumeSupported = false;

	/** Keeps the control connection alive (NOOP) while a transfer is running. */
	public void setAutoNoopTimeout(long millis) {
		client.setControlKeepAliveTimeout(Duration.ofMillis(millis));
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public String[] connect(String host, int port) throws IOException, FTPException {
		if (client.isConnected()) {
			throw new IllegalStateException("Client already connected to " + host + " on port " + port);
		}
		client.connect(host, port);
		int code = client.getReplyCode();
		if (!FTPReply.isPositiveCompletion(code)) {
			String message = client.getReplyString();
			client.disconnect();
			throw new FTPException(code, message);
		}
		return client.getReplyStrings();
	}

	public void login(String username, String password) throws IOException, FTPException {
		if (!client.login(username, password)) {
			throw failure();
		}
		client.enterLocalPassiveMode();
		if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
			throw failure();
		}
		resumeSupported = client.hasFeature("REST");
	}

	public String currentDirectory() throws IOException, FTPException {
		String dir = client.printWorkingDirectory();
		if (dir == null) {
			throw failure();
		}
		return dir;
	}

	public void changeDirectory(String path) throws IOException, FTPException {
		if (!client.changeWorkingDirectory(path)) {
			throw failure();
		}
	}

	public FTPFile[] list(String fileSpec) throws IOException, FTPException {
		org.apache.commons.net.ftp.FTPFile[] files = client.listFiles(fileSpec);
		// commons-net answers a refused LIST with an empty array; ftp4j throws with the reply code.
		if (client.getReplyCode() >= 400) {
			throw failure();
		}
		FTPFile[] result = new FTPFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new FTPFile(files[i]);
		}
		return result;
	}

	/** True when the server announced REST (STREAM) in its FEAT reply at login. */
	public boolean isResumeSupported() {
		return resumeSupported;
	}

	/**
	 * Downloads remoteFileName into localFile. With restartAt > 0 the transfer resumes at that
	 * offset and is appended to the existing local file.
	 */
	public void download(String remoteFileName, File localFile, long restartAt) throws IOException, FTPException {
		client.setRestartOffset(restartAt);
		OutputStream out = new FileOutputStream(localFile, restartAt > 0);
		boolean done;
		try {
			done = client.retrieveFile(remoteFileName, out);
		} finally {
			out.close();
			client.setRestartOffset(0);
		}
		if (!done) {
			throw failure();
		}
	}

	public void disconnect(boolean sendQuitCommand) throws IOException, FTPException {
		try {
			if (sendQuitCommand) {
				client.logout();
			}
		} finally {
			client.disconnect();
		}
	}

	private FTPException failure() {
		return new FTPException(client.getReplyCode(), client.getReplyString() == null ? "" : client.getReplyString().trim());
	}
}
