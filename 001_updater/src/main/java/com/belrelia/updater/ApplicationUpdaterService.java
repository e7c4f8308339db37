/*
 * Runs the updater in one of four startup modes and fans update and rollback events out to
 * registered listeners. main builds a Properties set from the arguments and, in Oracle Forms mode,
 * fills it out from an external configuration file; it then picks a configuration and calls start
 * with a mode. Install-and-exit applies pending rollbacks, then pending updates, and exits the
 * JVM. Oracle Forms mode runs a single check-and-download pass. Service and library modes start
 * the enabled communication, network, download and install components and stay running until stop.
 * A single shared instance holds the configuration, the application and the listener map.
 */
package com.belrelia.updater;

import com.belrelia.updater.api.Application;
import com.belrelia.updater.api.ApplicationUpdaterEvent;
import com.belrelia.updater.api.ApplicationUpdaterListener;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.RollbackEvent;
import com.belrelia.updater.api.UpdateEvent;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.communication.rest.model.NewPackageResponse;
import com.belrelia.updater.communication.server.CommunicationServer;
import com.belrelia.updater.database.DatabaseException;
import com.belrelia.updater.database.RollbackSchedule;
import com.belrelia.updater.database.RollbackStatus;
import com.belrelia.updater.database.UpdateSchedule;
import com.belrelia.updater.database.UpdateStatus;
import com.belrelia.updater.download.Downloader;
import com.belrelia.updater.install.Installer;
import com.belrelia.updater.listener.OracleFormsAppListener;
import com.belrelia.updater.listener.OracleFormsEventFirer;
import com.belrelia.updater.network.server.EmbeddedFtpServer;
import com.belrelia.updater.network.server.NetworkServer;
import com.belrelia.updater.oracle.OracleFormsProcessing;
import com.belrelia.updater.oracle.exception.OracleFormsProcessingException;
import com.belrelia.updater.util.StartupMode;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationUpdaterService extends ConfigurationLoader {
		
	/**
	 * Component references stay null unless start loaded them, which depends on the mode and on
	 * each component's enabled flag.
	 */
	private NetworkServer networkServer = null;
	private CommunicationServer communicationServer = null;
	private Downloader packageDownloader = null;
	private Installer installer = null;
	private OracleFormsEventFirer eventFirer = null;
	private OracleFormsAppListener formsAppListener = null;
	
    protected static final Logger logger = LoggerFactory.getLogger(ApplicationUpdaterService.class);
    
	private static ApplicationUpdaterService instance = null;
	
	private StartupMode startupMode = null;
	private boolean started = false;
	/**
	 * Listeners keyed by the application they watch; the null key holds listeners that receive
	 * events for every application.
	 */
	private HashMap<Application, ArrayList<ApplicationUpdaterListener>> listeners = new HashMap<Application, ArrayList<ApplicationUpdaterListener>>();
	private UpdaterConfiguration updaterConfiguration = null;
	private Application application = null;
	
	private boolean isOracleForms = false;
	private boolean hasErrorOracleForms = false;
	
	/**
	 * Simple ctor,
	 * private to prevent direct instantiation
	 * 
	 */
	private ApplicationUpdaterService() {
	
	}
	
	/**
	 * Lazily creates the single instance; synchronization keeps concurrent first calls from
	 * building two instances.
	 */
	public synchronized static ApplicationUpdaterService getInstance() {
		if (instance == null) {
			instance = new ApplicationUpdaterService();
		}
		return instance;
	}

	public static void main(String[] args) {
		ApplicationUpdaterService applicationUpdater = ApplicationUpdaterService.getInstance();
		Properties parametros = applicationUpdater.getCommandLineParams(args);
		
	    // getCommandLineParams already set the flag when "-oracleforms" was present; this line
	    // sets it true only when that flag was given and false otherwise.
	    applicationUpdater.setOracleForms(parametros.containsKey("isOracleForms") && parametros.get("isOracleForms").equals("true")); 
		
		// isInstallAndExit, getFromFile, getFromFileNew and getPropsExternalFile are inherited
		// from ConfigurationLoader; the install-and-exit check is made before the Oracle Forms
		// flag, so it wins when both apply.
		if (applicationUpdater.isInstallAndExit(args)) {
			applicationUpdater.setUpdaterConfiguration(applicationUpdater.getFromFile());
			applicationUpdater.start(StartupMode.INSTALL_AND_EXIT);
		}
		else if(applicationUpdater.isOracleForms()) {
			// aplicacao carregada com os forms
			
			if(parametros.containsKey("externalConfigFile")) {
				// Command-line values take precedence: with userBD=a on the command line and
				// userBD=b plus logDir=c in the file, the result is userBD=a and logDir=c.
				try {
					Properties props = applicationUpdater.getPropsExternalFile(parametros.getProperty("externalConfigFile"));
					
					for (Object prop : props.keySet()) {
						String sProp = (String)prop;
						
						if(!parametros.containsKey(prop)) {
							// Parametro nao foi informado via linha de comando. Adotar o do properties
							parametros.setProperty(sProp, props.getProperty(sProp));
						}
					}
				} catch (FileNotFoundException e) {
					// A missing external file is only logged, and configuration continues with the
					// command-line values alone.
					logger.error("Problemas ao tentar carregar propriedades do arquivo externo de configurações");					
				}
			}
			
			UpdaterConfiguration configuration = applicationUpdater.getFromFileNew(parametros);
			applicationUpdater.setUpdaterConfiguration(configuration);
			applicationUpdater.start(StartupMode.ORACLE_FORMS);
		}
		else {
			UpdaterConfiguration configuration = applicationUpdater.getFromFile();
			applicationUpdater.setUpdaterConfiguration(configuration);
			applicationUpdater.start(StartupMode.SERVICE);	
		}		
	}	
	
	/**
	 * Builds the property set that main merges and passes to getFromFileNew; the "-oracleforms"
	 * flag must match the whole trimmed argument, unlike the key=value options below.
	 */
	private Properties getCommandLineParams (String[] args) {
		
		Properties prop = new Properties();
		
		for (String arg : args) {		
			if (UpdaterUtil.isNotNullOrEmpty(arg) && arg.trim().equalsIgnoreCase("-oracleforms")) {
				this.isOracleForms = true;
				prop.setProperty("isOracleForms", "true");
			}
			// Keys match case-insensitively anywhere in the trimmed argument, but the value is
			// split from the untrimmed argument and everything after the first '='
			// is kept, so "config=a=b" stores "a=b". One argument containing several keys sets each
			// of them.
			if(UpdaterUtil.isNotNullOrEmpty(arg) && arg.trim().toLowerCase().contains("jdbcurl=")) {
				String[] argJdbc = arg.split("=", 2);
				
				if(argJdbc.length > 1) {
					prop.setProperty("jdbcurl", argJdbc[1]);
				}	
			}
			if(UpdaterUtil.isNotNullOrEmpty(arg) && arg.trim().toLowerCase().contains("userbd=")) {
				String[] userBD = arg.split("=", 2);
				
				if(userBD.length > 1) {
					prop.setProperty("userBD", userBD[1]);
				}	
			}
			if(UpdaterUtil.isNotNullOrEmpty(arg) && arg.trim().toLowerCase().contains("pwdbd=")) {
				String[] pwdBD = arg.split("=", 2);
				
				if(pwdBD.length > 1) {
					prop.setProperty("pwdBD", pwdBD[1]);
				}	
			}
			if(UpdaterUtil.isNotNullOrEmpty(arg) && arg.trim().toLowerCase().contains("downloaddir=")) {
				String[] downloadDir = arg.split("=", 2);
				
				if(downloadDir.length > 1) {
					prop.setProperty("downloadDir", downloadDir[1]);
				}	
			}
			if(UpdaterUtil.isNotNullOrEmpty(arg) && arg.trim().toLowerCase().contains("undodir=")) {
				String[] undoDir = arg.split("=", 2);
				
				if(undoDir.length > 1) {
					prop.setProperty("undoDir", undoDir[1]);
				}	
			}
			if(UpdaterUtil.isNotNullOrEmpty(arg) && arg.trim().toLowerCase().contains("bkpdir=")) {
				String[] bkpDir = arg.split("=", 2);
				
				if(bkpDir.length > 1) {
					prop.setProperty("bkpDir", bkpDir[1]);
				}	
			}
			if(UpdaterUtil.isNotNullOrEmpty(arg) && arg.trim().toLowerCase().contains("logdir=")) {
				String[] logDir = arg.split("=", 2);
				
				if(logDir.length > 1) {
					prop.setProperty("logDir", logDir[1]);
				}	
			}
			if(UpdaterUtil.isNotNullOrEmpty(arg) && arg.trim().toLowerCase().contains("config=")) {
				String[] argJdbc = arg.split("=", 2);
				
				if(argJdbc.length > 1) {
					prop.setProperty("externalConfigFile", argJdbc[1]);
				}	
			}
		}
		
		return prop;
	}
	
	/**
	 * Makes one pass only: refresh the configuration, ask the package URL for new packages for
	 * this host's IP address, then download them; the steps run in this order because each uses
	 * the result of the one before.
	 */
	private void oracleFormsMode() {
		if (updaterConfiguration == null) {
			this.updaterConfiguration = new UpdaterConfiguration();
		}	
		
		logger.info(updaterConfiguration.toString());
				
		try {
			OracleFormsProcessing.updateConfiguration();
	
			logger.info(OracleFormsProcessing.getIpAddress());
		
			NewPackageResponse response = OracleFormsProcessing.verifyNewPackages(OracleFormsProcessing.getUrlGetNewPackage(),
					OracleFormsProcessing.getIpAddress()); 
			
			OracleFormsProcessing.downloadPackages(response);
						
		} catch (IOException e) {
			// Either failure stops the remaining steps but is only logged, so the mode still
			// counts as started.
			logger.error("Erro ao tentar fazer o processamento para Oracle Forms", e);
		} catch (OracleFormsProcessingException e) {
			logger.error("Erro ao tentar fazer o processamento para Oracle Forms", e);
		}
		
		// Set even after an error, so a later start call throws IllegalStateException.
		started = true;
	}
	
	/**
	 * Applies every ready rollback before any ready update, handling each entry independently so
	 * one failure does not stop the rest.
	 */
	private void installAndExit() {
	
		logger.info("Instalando rollbacks/updates pendentes (se existirem) e saindo do atualizador.");
		
		List<RollbackSchedule> listRollback = UpdateManager.getInstance().getReadyRollbacks();
		if (listRollback == null || listRollback.size() == 0) {
			logger.info("Nenhum rollback a ser aplicado foi encontrado no banco de dados!");
		}
		else {
			
			logger.info("Existe(m) " + listRollback.size() + " rollback(s) aplicável(is) encontrado(s) no banco de dados!");
			Installer installer = Installer.getInstance();
			
			ListIterator<RollbackSchedule> li = listRollback.listIterator();
			while (li.hasNext()) {
				RollbackSchedule rollback = li.next();
				
				try {
					ApplicationVersion applicationVersion = rollback.getBaseVersion();
					logger.info("Rollback da versão " + applicationVersion);
					installer.rollback(applicationVersion);
					// On success the rollback is marked ROLLBACKED; any exception instead marks it
					// ERROR, and a database failure while doing so is only logged.
					UpdateManager.getInstance().setAndNotifyRollback(rollback, RollbackStatus.ROLLBACKED);
				}
				catch(Exception e) {
					logger.error("Erro ao processar rollback " + rollback + "!" , e);
					try {
						UpdateManager.getInstance().setAndNotifyRollback(rollback, RollbackStatus.ERROR);
					} catch (DatabaseException e1) {
						logger.error("Erro ao mudar status de rollback para 'error'", e1);
					}
				}
				
			}
		}

		// The list of ready updates is fetched only after all rollbacks have been processed.
		List<UpdateSchedule> list = UpdateManager.getInstance().getReadyToInstallUpdates();
		if (list == null || list.size() == 0) {
			logger.info("Nenhuma atualização foi encontrada no banco de dados!");
		}
		else {
			logger.info("Existe(m) " + list.size() + " atualização(ões) aplicável(is) encontrada(s) no banco de dados!");
			
			Installer installer = Installer.getInstance();
			
			ListIterator<UpdateSchedule> li = list.listIterator();
			while (li.hasNext()) {
				UpdateSchedule update = li.next();
				
				try {
					ApplicationVersion applicationVersion = update.getApplicationVersion();
					logger.info("Instalando versão " + applicationVersion);
					// Install success marks the update INSTALLED; any exception marks it ERROR,
					// with the same logged-only fallback as for rollbacks.
					installer.install(applicationVersion);
					UpdateManager.getInstance().setAndNotifyUpdate(update, UpdateStatus.INSTALLED);
				}
				catch(Exception e) {
					logger.error("Erro ao processar update " + update + "!" , e);
					try {
						UpdateManager.getInstance().setAndNotifyUpdate(update, UpdateStatus.ERROR);
					} catch (DatabaseException e1) {
						logger.error("Erro ao mudar status de update para 'error'", e1);
					}
				}
			}
		}
		
		logger.info("Saindo do atualizador no modo 'install and exit'!");
		// Reached whether or not individual items failed, so the exit status is 0 in both cases.
		System.exit(0);
	}	
	
	/**
	 * Library entry point: setApplication must be called first, or start throws
	 * IllegalStateException.
	 */
	public void start() {
		start(StartupMode.LIBRARY);
	}
	
	/**
	 * Rejects a second start until stop has cleared the flag; the mode is recorded before
	 * dispatching so getStartupMode reflects it even while installAndExit runs.
	 */
	private void start(StartupMode startupMode) {
		if (started) {
			throw new IllegalStateException("Atualizador já inicializado!");
		}
		
		this.startupMode  = startupMode;
		
		logger.info("Inicializando o atualizador de versões LINX no modo '" + startupMode + "'. Versão: '"+ ApplicationUpdaterService.class.getPackage().getImplementationVersion() + "'.");
		
		if (startupMode == StartupMode.INSTALL_AND_EXIT) {
			installAndExit();
		}
		else if (startupMode == StartupMode.ORACLE_FORMS) {
			oracleFormsMode();
		}
		else {
		
			// Service and library modes fall back to a default configuration when none was set.
			if (updaterConfiguration == null) {
				this.updaterConfiguration = new UpdaterConfiguration();
			}
			
			if (startupMode == StartupMode.LIBRARY && application == null) {
				throw new IllegalStateException("Para iniciar o atualizador como biblioteca é preciso indicar a aplicação que está sendo executada (através do método 'setApplication')!");
			}
			
			logger.info(updaterConfiguration.toString());
			
			// Components start in a fixed order (communication, network server, downloader,
			// installer), each only when its configuration section is enabled.
			if (updaterConfiguration.getCommunicationConfiguration().isEnabled()) {
				loadServerCommunication();
			}
			if (updaterConfiguration.getNetworkServerConfiguration().isEnabled()) {
				loadNetworkServer();
			}
			if (updaterConfiguration.getDownloaderConfiguration().isEnabled()) {
				loadPackageDownloader();
			}
			if (updaterConfiguration.getInstallerConfiguration().isEnabled()) {
				loadInstaller();
			}
			// Only this branch and oracleFormsMode mark the service started; install-and-exit ends
			// the process instead.
			started = true;
		}
	}	
	
	public boolean isStarted() {
		return started;
	}

	private void loadInstaller() {
		this.installer = Installer.getInstance();
		installer.start();		
	}

	private void loadServerCommunication() {
		this.communicationServer = CommunicationServer.getInstance();
		try {
			// A port of -1 leaves the communication server on its own port; any other value
			// overrides it.
			if (updaterConfiguration != null && updaterConfiguration.getCommunicationConfiguration().getPort() != -1) {
				communicationServer.setPort(updaterConfiguration.getCommunicationConfiguration().getPort());
			}
			communicationServer.start();
		} catch (UpdaterException e) {
			// A startup failure is logged and start continues, so the remaining components still
			// load.
			logger.error("Erro ao inicializar o servidor de comunicação!", e);
		}				
	}

	private void loadNetworkServer() {
		// Port and login limit come from the network server section of the configuration.
		networkServer = new EmbeddedFtpServer(updaterConfiguration.getNetworkServerConfiguration().getPort(), updaterConfiguration.getNetworkServerConfiguration().getMaxLogins());
		networkServer.start();
	}

	private void loadPackageDownloader() {
		packageDownloader = Downloader.getInstance();
		packageDownloader.start();
	}

	/**
	 * Tenta desligar o servidor de rede, o servidor de comunicacao, o downloader e o instalador
	 * 
	 */
	public void stop() {
		// Components never loaded are passed as null; clearing the flag allows start to be called
		// again.
		UpdaterUtil.stop(this.networkServer, this.communicationServer, this.packageDownloader, this.installer);
		started = false;
	}

	public StartupMode getStartupMode() {
		return startupMode;
	}

	public UpdaterConfiguration getUpdaterConfiguration() {
		return updaterConfiguration;
	}

	public void setUpdaterConfiguration(UpdaterConfiguration updaterConfiguration) {
		this.updaterConfiguration = updaterConfiguration;
	}
	
	public void setEventFirer(OracleFormsEventFirer eventFirer) {
		this.eventFirer = eventFirer;
	}
	
	public void setFormsAppListener(OracleFormsAppListener formsAppListener) {
		this.formsAppListener = formsAppListener;
	}

	public Application getApplication() {
		return application;
	}

	/**
	 * Rejects a null application or one with a null or empty vendor or ID, before it is stored.
	 */
	public void setApplication(Application application) {
		if (application == null) {
			throw new IllegalArgumentException("Aplicação não pode ser nula!");
		}
		if (UpdaterUtil.isNullOrEmpty(application.getVendor())) {
			throw new IllegalArgumentException("Vendor da aplicação não pode ser nulo nem vazio!");
		}
		if (UpdaterUtil.isNullOrEmpty(application.getId())) {
			throw new IllegalArgumentException("ID da aplicação não pode ser nulo nem vazio!");
		}
		this.application = application;
	}

	/**
	 * Synchronized with removal and with the copy step in fireApplicationUpdaterListener; a
	 * listener is added once per application, with duplicates found by contains.
	 */
	public synchronized void addApplicationUpdaterListener(Application applicationToListen, ApplicationUpdaterListener listener) {
		ArrayList<ApplicationUpdaterListener> listenerByApplication = listeners.get(applicationToListen);
		if (listenerByApplication == null) {
			listenerByApplication = new ArrayList<ApplicationUpdaterListener>();
			listeners.put(applicationToListen, listenerByApplication);
		}
		if (!listenerByApplication.contains(listener)) {
			listenerByApplication.add(listener);
		}
	}	
	
	/**
	 * Removes the listener for that application only; an emptied list stays in the map.
	 */
	public synchronized void removeApplicationUpdaterListener(Application applicationToListen, ApplicationUpdaterListener listener) {
		ArrayList<ApplicationUpdaterListener> listenerByApplication = listeners.get(applicationToListen);
		if (listenerByApplication != null && listenerByApplication.contains(listener)) {
			listenerByApplication.remove(listener);
		}
	}	
	
	/**
	 * Events go to the application set through setApplication; when none was set (the field is
	 * null) only the null-keyed listeners receive them.
	 */
	public void updateReady(UpdateSchedule update) {	
		UpdateEvent event = new UpdateEvent(update.getApplicationVersion());
		fireApplicationUpdaterListener(application, event);
	}
	
	public void rollbackReady(RollbackSchedule rollback) {	
		RollbackEvent event = new RollbackEvent(rollback.getBaseVersion());
		fireApplicationUpdaterListener(application, event);
	}

	/**
	 * Copies the matching listeners while holding the lock and calls them after releasing it, so a
	 * listener may add or remove listeners without disturbing the iteration.
	 */
	protected void fireApplicationUpdaterListener(Application application, ApplicationUpdaterEvent event) {
		ArrayList<ApplicationUpdaterListener> list = new ArrayList<ApplicationUpdaterListener>();
		synchronized (this) {
			ArrayList<ApplicationUpdaterListener> tempList = listeners.get(application);
			if (tempList != null) {
				list.addAll(tempList);
			}
			// The null-keyed lookup is skipped when the application itself is null, because the
			// first lookup already fetched that list; for application A with [L1] and null with
			// [L2], L1 then L2 are called.
			if (application != null) {
				tempList = listeners.get(null);
				if (tempList != null) {
					list.addAll(tempList);	
				}
			}
		}
		
		if (list.size() > 0) {
			logger.debug("Disparando listeners para o evento: " + event.toString());
			ListIterator<ApplicationUpdaterListener> li = list.listIterator();
			while(li.hasNext()) {
				ApplicationUpdaterListener applicationUpdaterListener = li.next();
				try {
					// Only UpdateEvent and RollbackEvent reach listeners; any other event type is
					// skipped.
					if (event instanceof UpdateEvent) {
						applicationUpdaterListener.updateReady((UpdateEvent) event);
					}
					else if (event instanceof RollbackEvent) {
						applicationUpdaterListener.rollbackReady((RollbackEvent) event);
					}
				}
				catch (Exception e) {
					// A failing listener is logged and the loop moves on to the next one.
					logger.error("Erro ao chamar um listener do atualizador!", e);
				}
			}
			logger.debug("Listeners finalizados com sucesso para o evento: " + event.toString());
		}
	}

	public OracleFormsEventFirer getEventFirer() {
		return eventFirer;
	}
	
	public OracleFormsAppListener getFormsAppListener() {
		return formsAppListener;
	}

	public boolean isOracleForms() {
		return isOracleForms;
	}

	public void setOracleForms(boolean isOracleForms) {
		this.isOracleForms = isOracleForms;
	}

	public boolean isHasErrorOracleForms() {
		return hasErrorOracleForms;
	}

	/**
	 * Only stored and returned here; no code in this class reads the flag.
	 */
	public void setHasErrorOracleForms(boolean hasErrorOracleForms) {
		this.hasErrorOracleForms = hasErrorOracleForms;
	}

}
