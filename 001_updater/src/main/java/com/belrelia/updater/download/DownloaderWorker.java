package com.belrelia.updater.download;

import com.belrelia.updater.DefaultWorker;
import com.belrelia.updater.UpdateManager;
import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.config.NetworkServerConfiguration;
import com.belrelia.updater.database.ApplicationUpdateDownload;
import com.belrelia.updater.database.ApplicationUpdateDownload.DownloadStatus;
import com.belrelia.updater.database.DatabaseException;
import com.belrelia.updater.database.Seed;
import com.belrelia.updater.database.UpdateSchedule;
import com.belrelia.updater.database.UpdateStatus;
import com.belrelia.updater.descriptor.UpdateDescriptor;
import com.belrelia.updater.descriptor.UpdateDescriptorHandler;
import com.belrelia.updater.install.Installer;
import com.belrelia.updater.network.client.EmbeddedFtpClient;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processa os downloads pendentes do banco local (UpdateManager.getNextDownload), um por vez:
 * baixa o pacote (e, se pedido, os pacotes dos quais ele depende) de um dos 'seeds' por FTP, valida
 * o pacote e registra o resultado no download. Um pacote já presente e íntegro na pasta de downloads
 * não é baixado de novo. Depois de um download válido, a atualização da aplicação que já tem os seus
 * pacotes passa para READY e o instalador é acordado. Em caso de erro, soma uma tentativa e agenda a
 * próxima.
 */
class DownloaderWorker extends DefaultWorker<ApplicationUpdateDownload> {

	private static final Logger logger = LoggerFactory.getLogger(DownloaderWorker.class);

	/** Usuário e senha do servidor FTP embutido (EmbeddedFtpServer) dos outros atualizadores. */
	private static final String FTP_USER = "updater-default-user";
	private static final String FTP_PASSWORD = "<FTP_PASSWORD>";

	/**
	 * Intervalo até a próxima tentativa de um download que falhou: 30 segundos, a pausa do
	 * DefaultWorker após um erro. Um filho recebe o agendamento logo após o pai, que pode ainda não
	 * ter o pacote.
	 */
	static final long RETRY_INTERVAL_MILLIS = 30 * 1000;

	private UpdateManager updateManager = null;

	DownloaderWorker() {
		this.setName("DownloaderWorker-" + this.getId());
	}

	/** Obtido sob demanda: o UpdateManager cria o Downloader ao ser criado. */
	private UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = UpdateManager.getInstance();
		}
		return updateManager;
	}

	@Override
	protected String getDescription() {
		return "download";
	}

	@Override
	protected ApplicationUpdateDownload getNextRecord() throws DatabaseException {
		return getUpdateManager().getNextDownload();
	}

	@Override
	protected long getNextRecordProcessingTime() throws DatabaseException {
		return getUpdateManager().getNextDownloadTime();
	}

	@Override
	protected void process(ApplicationUpdateDownload download) throws UpdaterException {
		ApplicationVersion applicationVersion = download.getApplicationVersion();
		setStatus(applicationVersion, DownloadStatus.DOWNLOADING, false);

		Version latestInstalledVersion = getUpdateManager().getLatestInstalledVersion(applicationVersion);
		Version version = applicationVersion.getVersion();
		while (version != null) {
			UpdateDescriptor updateDescriptor = getPackage(download, applicationVersion.getVendor(), applicationVersion.getId(), version);

			version = null;
			String dependency = download.isDownloadDependencies() ? UpdateDescriptorHandler.getPackageDependency(updateDescriptor) : null;
			if (dependency != null) {
				Version dependencyVersion = new Version(dependency.trim());
				if (latestInstalledVersion == null || latestInstalledVersion.compareTo(dependencyVersion) < 0) {
					logger.info("Pacote " + updateDescriptor.getVersion() + " depende da versão " + dependencyVersion + ", que também será baixada.");
					version = dependencyVersion;
				}
			}
		}
	}

	/**
	 * Pacote íntegro da versão na pasta de downloads, baixado de um dos 'seeds' se não estiver lá.
	 */
	private UpdateDescriptor getPackage(ApplicationUpdateDownload download, String vendor, String applicationId, Version version) throws UpdaterException {
		File packagePath = Installer.getPackagePath(vendor, applicationId, version);
		if (packagePath.exists()) {
			try {
				UpdateDescriptor updateDescriptor = UpdateDescriptorHandler.validateApplicationIntegrity(packagePath, vendor, applicationId, version);
				logger.info("Pacote '" + packagePath.getPath() + "' já existe e é válido; não será baixado.");
				return updateDescriptor;
			} catch (UpdaterException e) {
				logger.warn("Pacote '" + packagePath.getPath() + "' existe mas não é válido e será baixado novamente: " + e.getMessage());
			}
		}

		List<Seed> seeds = download.getSeeds();
		if (seeds == null || seeds.isEmpty()) {
			throw new DownloadException("Nenhum 'seed' para baixar o pacote " + vendor + "/" + applicationId + " " + version + "!");
		}

		UpdaterException lastError = null;
		for (Seed seed : seeds) {
			UpdaterIdentifier seedIdentifier = seed.getUpdaterIdentifier();
			if (seedIdentifier == null || !NetworkServerConfiguration.DEFAULT_PROTOCOL.equalsIgnoreCase(seedIdentifier.getNetworkProtocol())) {
				logger.warn("'Seed' ignorado; protocolo de rede não suportado: " + seedIdentifier);
				continue;
			}
			EmbeddedFtpClient client = new EmbeddedFtpClient(seedIdentifier.getHost(), seedIdentifier.getNetworkPort(), FTP_USER, FTP_PASSWORD.getBytes());
			try {
				logger.info("Baixando pacote " + vendor + "/" + applicationId + " " + version + " de " + seedIdentifier.getHost() + ":" + seedIdentifier.getNetworkPort() + "...");
				File file = client.downloadPackage(vendor, applicationId, version);
				if (file == null) {
					throw new DownloadException("Pacote " + version + ".pkg não encontrado em " + seedIdentifier + "!");
				}
				return UpdateDescriptorHandler.validateApplicationIntegrity(file, vendor, applicationId, version);
			} catch (UpdaterException e) {
				logger.warn("Não foi possível obter o pacote do 'seed' " + seedIdentifier + ": " + e.getMessage());
				lastError = e;
			} finally {
				UpdaterUtil.close(client);
			}
		}
		throw new DownloadException("Não foi possível baixar o pacote " + vendor + "/" + applicationId + " " + version + " de nenhum 'seed'!", lastError);
	}

	@Override
	protected void onSuccess(ApplicationUpdateDownload download) {
		ApplicationVersion applicationVersion = download.getApplicationVersion();
		try {
			setStatus(applicationVersion, DownloadStatus.VALIDATED, false);
			logger.info("Download concluído e validado: " + applicationVersion);

			UpdateSchedule update = getUpdateManager().checkUpdateReady(applicationVersion);
			if (update != null) {
				getUpdateManager().setAndNotifyUpdate(update, UpdateStatus.READY);
				Installer.getInstance().checkUpdates();
			}
		} catch (DatabaseException e) {
			logger.error("Erro ao registrar o download concluído de " + applicationVersion + "!", e);
		}
	}

	@Override
	protected void onError(ApplicationUpdateDownload download, Throwable lastThrowable) {
		ApplicationVersion applicationVersion = download.getApplicationVersion();
		try {
			setStatus(applicationVersion, DownloadStatus.ERROR, true);
		} catch (DatabaseException e) {
			logger.error("Erro ao registrar a falha do download de " + applicationVersion + "!", e);
		}
	}

	/**
	 * Grava o novo status no download. VALIDATED registra a data do download; um erro soma uma
	 * tentativa e agenda a próxima. Os nós (seeds/peers) gravados não são alterados.
	 */
	private void setStatus(ApplicationVersion applicationVersion, DownloadStatus status, boolean error) throws DatabaseException {
		ApplicationUpdateDownload download = getUpdateManager().getDownload(applicationVersion);
		if (download == null) {
			throw new DatabaseException("Download não encontrado no banco de dados: " + applicationVersion);
		}
		download.setSeeds(null);
		download.setPeers(null);
		download.setStatus(status);
		if (status == DownloadStatus.VALIDATED) {
			download.setDownloadDate(Calendar.getInstance());
		}
		if (error) {
			Calendar nextRetry = Calendar.getInstance();
			nextRetry.setTimeInMillis(System.currentTimeMillis() + RETRY_INTERVAL_MILLIS);
			download.setRetries(download.getRetries() + 1);
			download.setNextRetryDate(nextRetry);
			logger.warn("Download de " + applicationVersion + " falhou (tentativa " + download.getRetries() + "). Próxima tentativa: " + UpdaterUtil.getDateFormatted(nextRetry.getTime()));
		}
		getUpdateManager().setDownload(download);
	}
}
