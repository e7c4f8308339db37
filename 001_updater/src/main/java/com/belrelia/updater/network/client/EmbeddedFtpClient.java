/*
 * Downloads update packages over FTP with ftp4j. Each operation first calls openConnection, which
 * builds the client once and connects and logs in whenever it is disconnected. downloadPackage
 * changes to the version's directory, lists the package file, and downloads it under a temporary
 * name. The file then receives its final name. close disconnects and discards the client, so a
 * later call starts a fresh session.
 */
package com.belrelia.updater.network.client;

import com.belrelia.updater.api.Version;
import com.belrelia.updater.download.DownloadException;
import com.belrelia.updater.util.UpdaterUtil;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.io.IOException;

public class EmbeddedFtpClient extends NetworkClient {
	private static final String SLASH = "/";
	/**
	 * Root download directory; downloadPackage uses its own local variable of the same name for
	 * its result.
	 */
	private File localPath = null;

	private FTPClient ftpClient = null;

	public EmbeddedFtpClient(String ip, int port, String user, byte[] password) {
		super(ip, port, user, password);
		localPath = UpdaterUtil.getUpdaterRelativePath("downloads");

		// A failure to create the directory is only logged, so construction always succeeds.
		if (!localPath.exists()) {
			try {
				UpdaterUtil.createDirectories(localPath);
			} catch (IOException e) {
				logger.error("Erro ao criar diretório de download de pacotes! '" + localPath.getAbsolutePath() + "'", e);
			}
		}
	}

	/**
	 * Internal method. Opens the FTP connection.
	 * 
	 * @throws DownloadException
	 */
	private void openConnection() throws DownloadException {
		if (ftpClient == null) {
			ftpClient = new FTPClient();
			// Sends NOOP after 30 000 ms of inactivity to keep the control connection alive.
			ftpClient.setAutoNoopTimeout(30 * 1000);
		}

		if (!ftpClient.isConnected()) {
			try {
				ftpClient.connect(ip, port);
				// The password bytes are decoded with the platform default charset.
				ftpClient.login(user, new String(password));
			} catch (Exception e) {
				throw new DownloadException("Não foi possível conectar e logar no FTP!", e);
			}
		}
	}

	private void changeDirectory(String newDir) throws DownloadException {
		openConnection();
		try {
			// Changes the directory
			String currentDirectory = ftpClient.currentDirectory();

			// Skips the server round-trip when already in the target directory.
			if (!currentDirectory.equals(newDir)) {
				ftpClient.changeDirectory(newDir);
			}
		} catch (Exception e) {
			throw new DownloadException(
					"Não foi possível mudar o diretório no FTP! Novo diretório: '" + newDir + "'. Mensagem: '" + e.getMessage() + "'.", e);
		}
	}

	private FTPFile[] list(String fileSpec) throws DownloadException {
		openConnection();
		try {
			return ftpClient.list(fileSpec);
		} catch (FTPException e) {
			int code = e.getCode();

			// Codes 550 and 450 are reported as a missing file; any other FTP code gets the
			// general listing message. Both messages carry the code and text.
			if (code == 550 || code == 450) {
				throw new DownloadException("Arquivo: '" + fileSpec + "' não existe no servidor FTP! Código: " + e.getCode() + ", Mensagem: '"
						+ e.getMessage() + "'.");
			} else {
				throw new DownloadException("Não foi possível listar os arquivos na pasta do FTP! Arquivo: '" + fileSpec + "'. Código: "
						+ e.getCode() + ", Mensagem: '" + e.getMessage() + "'.");
			}
		} catch (Exception e) {
			throw new DownloadException(
					"Não foi possível listar os arquivos na pasta do FTP! Arquivo: '" + fileSpec + "'. Mensagem: '" + e.getMessage() + "'.", e);
		}
	}

	private void downloadImpl(String remoteFileName, File localFile) throws DownloadException {
		openConnection();

		try {
			long restartAt = 0;
			// se suportar resume, pega o tamanho do arquivo existente
			if (ftpClient.isResumeSupported() && localFile.exists()) {
				restartAt = localFile.length();
				logger.info("Arquivo já existente e FTP suporta o resume. Continuando da posição " + restartAt + ".");
			}

			ftpClient.download(remoteFileName, localFile, restartAt);
		} catch (Exception e) {
			throw new DownloadException("Problemas ao baixar o arquivo \"" + remoteFileName + "': " + e.getMessage() + "'", e);
		}
	}

	@Override
	public File download(String remoteFileName, File localFile) throws DownloadException {
		downloadImpl(remoteFileName, localFile);
		return localFile;
	}

	@Override
	public File downloadPackage(String vendor, String applicationId, Version version) throws DownloadException {
		File localPath = null;

		try {
			// Major and minor are padded to three characters with '0' to form directory names.
			String major = UpdaterUtil.fillText("" + version.getMajor(), '0', 3, true);
			String minor = UpdaterUtil.fillText("" + version.getMinor(), '0', 3, true);

			// The remote path is /vendor/applicationId/major/minor, with vendor and id lowercased;
			// the local path below mirrors it.
			changeDirectory(SLASH + vendor.toLowerCase() + SLASH + applicationId.toLowerCase() + SLASH + major + SLASH + minor);

			FTPFile[] ftpFiles = list(version + ".pkg"); // deve retornar apenas 1 arquivo

			// Only the first listed entry is used.
			if (ftpFiles.length > 0) {
				FTPFile ftpFile = ftpFiles[0];
				boolean isFile = ftpFile.getType() == FTPFile.TYPE_FILE;

				if (!isFile) {
					throw new DownloadException("O arquivo remoto não se trata de um arquivo! Nome: '" + ftpFile.getName() + "'.");
				} else {
					String fileName = ftpFile.getName();
					String tempFileName = fileName + ".tmp";
					File newPath = UpdaterUtil.getUpdaterRelativePath("downloads", vendor.toLowerCase(), applicationId.toLowerCase(), major, minor);

					UpdaterUtil.createDirectories(newPath);

					// Downloading under a .tmp name means an incomplete transfer never carries the
					// final name. The resume in downloadImpl continues that same .tmp file.
					File localFile = new File(newPath, tempFileName);
					logger.debug("Baixando arquivo '" + fileName + "'...");
					downloadImpl(fileName, localFile);

					File newLocalFile = new File(newPath, fileName);

					// File.renameTo can fail on some platforms when the target exists, so an old
					// copy is removed first.
					if (newLocalFile.exists()) {
						newLocalFile.delete();
					}

					boolean renamed = localFile.renameTo(newLocalFile);

					if (!renamed) {
						throw new DownloadException("Não foi possível renomear arquivo '" + tempFileName + "' para '" + fileName + "'!");
					}

					logger.info("Arquivo '" + newLocalFile.getCanonicalPath() + "' baixado com sucesso!");

					localPath = newLocalFile;
				}
			}
		} catch (DownloadException e) {
			throw e;
		} catch (Exception e) {
			throw new DownloadException("Problemas na comunicação com o servidor FTP: '" + e.getMessage() + "'!", e);
		}

		return localPath;
	}

	@Override
	public void close() throws IOException {
		if (ftpClient != null) {
			try {
				if (ftpClient.isConnected()) {
					ftpClient.disconnect(true);
				}
			} catch (Exception e) {
				logger.warn("Erro ao desconectar do FTP! O erro será ignorado!", e);
			} finally {
				// Cleared even when disconnect fails, so the next operation builds a new client.
				ftpClient = null;
			}
		}
	}

	@Override
	public boolean isConnected() {
		return ftpClient != null && ftpClient.isConnected();
	}
}
