/*
 * Polls a web service for Oracle Forms package deployments scheduled for this host's address,
 * downloads each one that is due, checks it against its schedule, installs it, and reports success
 * or error back to the service. URLs and the download directory are held in static fields that
 * main (after loading the configuration) or updateConfiguration (using the configuration already
 * on the service) fill in. downloadPackages reads those fields, so one of the two must run first.
 * An error flag on ApplicationUpdaterService is cleared before each install and read back after it
 * to choose which outcome to report.
 */
package com.belrelia.updater.oracle;

import com.belrelia.updater.ApplicationUpdaterService;
import com.belrelia.updater.UpdaterConfiguration;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.communication.rest.NetClient;
import com.belrelia.updater.communication.rest.model.NewPackageResponse;
import com.belrelia.updater.communication.rest.model.Scheduling;
import com.belrelia.updater.descriptor.UpdateDescriptorHandler;
import com.belrelia.updater.install.OracleFormsInstaller;
import com.belrelia.updater.oracle.exception.OracleFormsProcessingException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleFormsProcessing {
	protected static final Logger LOGGER = LoggerFactory.getLogger(OracleFormsProcessing.class);

	/**
	 * Each URL field is empty until main or updateConfiguration has run; the download and
	 * completion URLs hold an "{appId}" placeholder that is replaced for each schedule.
	 */
	private static String ipAddress = "";
	private static String urlGetNewPackage = "";
	private static String urlDownloadNewPackage = "";
	private static String downloadDir = "";
	private static String urlCompleteSuccess = "";
	private static String urlCompleteError = "";

	public static void main(String[] args)
			throws OracleFormsProcessingException, IOException, UpdaterException {

		ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
		UpdaterConfiguration configuration = applicationUpdater.getFromFileNew(null);
		applicationUpdater.setUpdaterConfiguration(configuration);

		UpdaterConfiguration config = applicationUpdater.getUpdaterConfiguration();
		// The address sent to the service comes from obterIP, so it is the bundle's endHostLocal
		// when that key is set.
		ipAddress = obterIP().getHostAddress();

		urlGetNewPackage = config.getOracleFormsConfiguration().getUrlGetNewPackage();
		urlDownloadNewPackage = config.getOracleFormsConfiguration().getUrlDownloadNewPackage();	
		urlCompleteSuccess = config.getOracleFormsConfiguration().getUrlCompleteSuccess();	
		urlCompleteError = config.getOracleFormsConfiguration().getUrlCompleteError();
		
		downloadDir = config.getOracleFormsConfiguration().getDownloadDir();

		System.out.println(config.getOracleFormsConfiguration().getUrlGetNewPackage());
		System.out.println(ipAddress);

		NewPackageResponse response = verifyNewPackages(urlGetNewPackage, ipAddress);
		System.out.println(response);

		downloadPackages(response);
	}

	/**
	 * Unlike main, this does not reload the file and needs the configuration already set on the
	 * service.
	 */
	public static void updateConfiguration() throws OracleFormsProcessingException {
		ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();

		UpdaterConfiguration config = applicationUpdater.getUpdaterConfiguration();
		ipAddress = obterIP().getHostAddress();

		urlGetNewPackage = config.getOracleFormsConfiguration().getUrlGetNewPackage();
		urlDownloadNewPackage = config.getOracleFormsConfiguration().getUrlDownloadNewPackage();
		downloadDir = config.getOracleFormsConfiguration().getDownloadDir();
		urlCompleteSuccess = config.getOracleFormsConfiguration().getUrlCompleteSuccess();	
		urlCompleteError = config.getOracleFormsConfiguration().getUrlCompleteError();	
	}

	/**
	 * Passes the host address to NetClient, which returns the schedules the service holds for it.
	 */
	public static NewPackageResponse verifyNewPackages(String url, String address) throws IOException {
		return NetClient.getNewPackageInfo(url, address);
	}

	public static void completeSuccess(String url) throws IOException {
		NetClient.finalizeSuccess(url);
	}
	
	public static void completeError(String url) throws IOException {
		NetClient.finalizeError(url);
	}

	/**
	 * Schedules are handled one at a time, and a failure in one is reported and does not stop the
	 * rest. For example, vendor "v", application "app" and version "2.3.1" give
	 * downloadDir/v/app/2/3/2.3.1.pkg. A version with no dot fails at versionParts[1], which the
	 * catch reports as an error.
	 */
	public static void downloadPackages(NewPackageResponse packages) {
		if (packages != null && packages.getSchedulings() != null && !packages.getSchedulings().isEmpty()) {
			for (Scheduling sch : packages.getSchedulings()) {
				try {
					String vendor = sch.getVendor();
					String applicationId = sch.getApplicationId();
					String[] versionParts = sch.getVersion().split("[.]");
					String downloadDirectory = downloadDir + File.separator + vendor
							+ File.separator + applicationId + File.separator + versionParts[0] + File.separator + versionParts[1];
					String fileName = sch.getVersion() + ".pkg";
					Path path = Paths.get(downloadDirectory + File.separator + fileName);
					// Normalizing the base lets a name segment such as "../x" be detected as
					// leaving the download directory; that raises an IOException, which is
					// reported as an error.
					Path baseDir = Paths.get(downloadDir + File.separator).toAbsolutePath().normalize();
					requireInsideDir(baseDir, Paths.get(downloadDirectory));
					requireInsideDir(baseDir, path);
					// The download URL's "{appId}" gets the uploaded version id, while the
					// completion URLs below use the schedule's UUID.
					String url = urlDownloadNewPackage.replace("{appId}", sch.getUploadedVersion().toString());
					
					// A schedule whose date is still in the future is skipped with no report, so
					// it can come back on a later poll.
					if (new Date().compareTo(sch.getScheduleDateAsDate()) >= 0) {
						// NOFOLLOW_LINKS makes a symbolic link at the path count as present, and
						// the link itself is deleted.
						if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
							Files.delete(path);
							LOGGER.info("O pacote " + sch.getVersion() + " ja foi baixado! Arquivo antigo sera removido e baixado novamente");
						}
						NetClient.downloadPackage(url, downloadDirectory, fileName);
						LOGGER.info("O pacote " + sch.getVersion() + " foi baixado com sucesso!");
						ApplicationVersion expectedApplicationVersion = new ApplicationVersion();
						expectedApplicationVersion.setId(sch.getApplicationId());
						expectedApplicationVersion.setVendor(vendor);
						expectedApplicationVersion.setVersion(new Version(sch.getVersion()));
						expectedApplicationVersion.setDescription(sch.getApplicationDesc());
						// Validation runs before the install; if it throws, nothing is installed
						// and the catch reports an error.
						UpdateDescriptorHandler.validateApplicationIntegrity(path.toFile(), expectedApplicationVersion);
						OracleFormsInstaller installer = new OracleFormsInstaller();
						// The flag is cleared first so that an error left by an earlier schedule
						// in this loop is not reported for this one.
						ApplicationUpdaterService.getInstance().setHasErrorOracleForms(false);
						installer.install(path.toFile());
						ApplicationUpdaterService appService = ApplicationUpdaterService.getInstance();
						if(appService.isHasErrorOracleForms()) {							
							String urlError = urlCompleteError.replace("{appId}", sch.getUuid().toString());
							try {
								NetClient.finalizeError(urlError);
								LOGGER.info("AGENDAMENTO FINALIZADO COM STATUS DE ERRO NO SISTEMA WEB COM SUCESSO!");
							} catch (IOException e1) {
								LOGGER.error("NAO FOI POSSIVEL FINALIZAR O AGENDAMENTO NO SISTEMA WEB!");
							}
						} else {
							String urlSuccess = urlCompleteSuccess.replace("{appId}", sch.getUuid().toString());
							// If this call throws, the outer catch sends finalizeError for the
							// same schedule.
							NetClient.finalizeSuccess(urlSuccess);
							LOGGER.info("AGENDAMENTO FINALIZADO NO SISTEMA WEB COM SUCESSO!");
						}
					}
				} catch (Exception e) {
					String urlError = urlCompleteError.replace("{appId}", sch.getUuid().toString());
					try {
						NetClient.finalizeError(urlError);
						LOGGER.info("AGENDAMENTO FINALIZADO COM STATUS DE ERRO NO SISTEMA WEB COM SUCESSO!");
					} catch (IOException e1) {
						LOGGER.error("NAO FOI POSSIVEL FINALIZAR O AGENDAMENTO NO SISTEMA WEB!");
					}
				}
			}
		} else {
			LOGGER.info("NAO EXISTEM AGENDAMENTOS NO SISTEMA WEB!");
		}
	}

	/**
	 * Path.startsWith compares whole name elements, so "/dl2/x" is not inside "/dl" even though
	 * the strings share a prefix.
	 */
	private static void requireInsideDir(Path baseDir, Path target) throws IOException {
		if (!target.toAbsolutePath().normalize().startsWith(baseDir)) {
			throw new IOException("Caminho fora do diretorio de download: " + target);
		}
	}

	/**
	 * The bundle's endHostLocal, when set, is this node's address, as in the web admin. Without it,
	 * returns null when no interface is up, non-loopback and has an address. The address returned
	 * may be IPv6.
	 */
	private static InetAddress obterIP() throws OracleFormsProcessingException {
		InetAddress retorno = null;

		try {
			// A missing bundle throws MissingResourceException, which is unchecked and not caught
			// here.
			ResourceBundle bundle = ResourceBundle.getBundle("MessagingConstants");
			if (bundle.containsKey("endHostLocal")) {
				return InetAddress.getByName(bundle.getString("endHostLocal"));
			}
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

			// first address of the first active, non-loopback interface
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();

				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				if (networkInterface.isUp() && !networkInterface.isLoopback() && addresses != null
						&& addresses.hasMoreElements()) {
					retorno = addresses.nextElement();
					break;
				}
			}
		} catch (IOException e) {
			// UnknownHostException from the name lookup and SocketException from the interface
			// scan are both IOExceptions, so both arrive here wrapped.
			throw new OracleFormsProcessingException(e);
		}

		return retorno;
	}

	/**
	 * The getters return whatever updateConfiguration or main last stored, or "" before either has
	 * run.
	 */
	public static String getIpAddress() {
		return ipAddress;
	}

	public static String getUrlGetNewPackage() {
		return urlGetNewPackage;
	}
	
	public static String getUrlDownloadNewPackage() {
		return urlDownloadNewPackage;
	}

}
