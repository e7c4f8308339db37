/*
 * Coordinates the update, rollback and download schedules stored through the DAOs, changing their
 * statuses and reporting changes to a parent node. Requests such as addUpdate, addRollback and
 * cancelSchedule check against the latest installed version. They record a status through
 * setAndNotifyUpdate or setAndNotifyRollback, then wake the Downloader or call
 * installer.checkUpdates so the background workers see the change. Both notify methods persist
 * first, then send an UpdateStatusMessage carrying the MYSELF identifier to the PARENT identifier.
 * Both node records must therefore exist for a notification to go out. One lazily created instance
 * holds the DAOs, Downloader and Installer.
 */
package com.belrelia.updater;

import com.belrelia.updater.api.Application;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.communication.CommunicationException;
import com.belrelia.updater.communication.client.CommunicationClient;
import com.belrelia.updater.communication.messages.ScheduleStatus;
import com.belrelia.updater.communication.messages.ScheduleType;
import com.belrelia.updater.communication.messages.UpdateStatusMessage;
import com.belrelia.updater.database.ApplicationUpdateDownload;
import com.belrelia.updater.database.ApplicationUpdateDownloadDAO;
import com.belrelia.updater.database.DatabaseException;
import com.belrelia.updater.database.Node;
import com.belrelia.updater.database.NodeIdentifier;
import com.belrelia.updater.database.NodeIdentifierDAO;
import com.belrelia.updater.database.Peer;
import com.belrelia.updater.database.RollbackSchedule;
import com.belrelia.updater.database.RollbackScheduleDAO;
import com.belrelia.updater.database.RollbackStatus;
import com.belrelia.updater.database.Schedule;
import com.belrelia.updater.database.UpdateSchedule;
import com.belrelia.updater.database.UpdateScheduleDAO;
import com.belrelia.updater.database.UpdateStatus;
import com.belrelia.updater.download.Downloader;
import com.belrelia.updater.install.Installer;
import com.belrelia.updater.util.UpdaterUtil;

import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateManager {
	protected static final Logger logger = LoggerFactory.getLogger(UpdateManager.class);

	private UpdateScheduleDAO updateDAO = new UpdateScheduleDAO();
	private RollbackScheduleDAO rollbackDAO = new RollbackScheduleDAO();
	private ApplicationUpdateDownloadDAO applicationUpdateDownloadDAO = new ApplicationUpdateDownloadDAO();
	private NodeIdentifierDAO nodeIdentifierDAO = new NodeIdentifierDAO();

	private Downloader downloader = Downloader.getInstance();
	private Installer installer = Installer.getInstance();
	
	/**
	 * Set on the first getInstance call; every later call returns this same object.
	 */
	private static UpdateManager updateManager = null;

	/**
	 * 6 * 60 * 1000 * 60 = 21,600,000 ms, which is six hours; the product fits in an int before it
	 * is widened to long.
	 */
	private static final long TIME_TO_CANCEL_IN_MILLIS = 6*60*1000*60; // 6 hours

	private UpdateManager() {}

	public static UpdateManager getInstance() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}


	/**
	 * Walks the schedules returned by findByApplicationNew in list order and returns the first one
	 * whose package dependencies are already downloaded. It returns null when the list is null,
	 * empty, or has no ready entry. The loop condition stops the walk as soon as one match is
	 * found.
	 */
	public UpdateSchedule checkUpdateReady(Application application) throws DatabaseException {
		List<UpdateSchedule> updates = updateDAO.findByApplicationNew(application);
		UpdateSchedule updateReady = null;
		
		if(updates != null){
			ListIterator<UpdateSchedule> li = updates.listIterator();
			while(li.hasNext() && updateReady == null){
				UpdateSchedule update = li.next();
				
				boolean ready = installer.isPackageDependenciesDownloaded(update);

				if(ready){
					updateReady = update;
				}
			}

		}
		
		return updateReady;
	}

	/**
	 * Handles each NEW schedule whose date is more than six hours past. For example, one scheduled
	 * 7 hours ago gives delta 25,200,000 > 21,600,000 and is processed; 5 hours ago, or a future
	 * date with a negative delta, is skipped. A processed schedule becomes READY if its
	 * dependencies are downloaded, otherwise ERROR.
	 */
	public void cancelPendingUpdates() throws DatabaseException {
		List<UpdateSchedule> updates = updateDAO.findByStatus(UpdateStatus.NEW);

		boolean notify = false;

		if(updates != null){
			ListIterator<UpdateSchedule> li = updates.listIterator();
			while(li.hasNext()){
				UpdateSchedule update = li.next();

				long currentTime = System.currentTimeMillis();
				long scheduleTime = update.getScheduleDate().getTimeInMillis();

				long delta = currentTime - scheduleTime;

				if(delta > TIME_TO_CANCEL_IN_MILLIS ){

					try{
						boolean ready = installer.isPackageDependenciesDownloaded(update);

						if(ready){
							notify = true;
							setAndNotifyUpdate(update, UpdateStatus.READY);
						}else{

							setAndNotifyUpdate(update, UpdateStatus.ERROR);

						}
					}catch(Exception e){
						logger.error(e.getMessage(), e);
					}
				}

			}

		}
		// The installer is asked to check only once, and only if at least one schedule was moved
		// to READY.
		if(notify){
			installer.checkUpdates();
		}
	}


	/**
	 * Looks the node up by uid. An unknown uid creates a new record with the given type and
	 * identifier.
	 */
	public void setNodeIdentifier(UpdaterIdentifier updaterIdentifier, Node.NodeType nodeType) throws DatabaseException {
		NodeIdentifier nodeIdentifier = nodeIdentifierDAO.read(updaterIdentifier.getUid());

		if(nodeIdentifier == null) {
			nodeIdentifier = new NodeIdentifier();
			nodeIdentifier.setNodeType(nodeType);
			nodeIdentifier.setUpdaterIdentifier(updaterIdentifier);
		}else {
			// Merges into the stored identifier field by field, so values the caller left out keep
			// their stored values. The uid itself is never copied here.
			UpdaterIdentifier dbUpdaterIdentifier = nodeIdentifier.getUpdaterIdentifier();

			if(nodeType != null) {
				nodeIdentifier.setNodeType(nodeType);
			}
			// -1 means the port was not informed
			if(updaterIdentifier.getCommunicationPort() != -1) {
				dbUpdaterIdentifier.setCommunicationPort(updaterIdentifier.getCommunicationPort());
			}
			if(updaterIdentifier.getNetworkPort() != -1) {
				dbUpdaterIdentifier.setNetworkPort(updaterIdentifier.getNetworkPort());
			}
			// Text fields are overwritten only when UpdaterUtil.isNotNullOrEmpty accepts the new
			// value.
			if(UpdaterUtil.isNotNullOrEmpty(updaterIdentifier.getNetworkProtocol())) {
				dbUpdaterIdentifier.setNetworkProtocol(updaterIdentifier.getNetworkProtocol());
			}
			if(UpdaterUtil.isNotNullOrEmpty(updaterIdentifier.getHost())) {
				dbUpdaterIdentifier.setHost(updaterIdentifier.getHost());
			}
			if(UpdaterUtil.isNotNullOrEmpty(updaterIdentifier.getDescription())) {
				dbUpdaterIdentifier.setDescription(updaterIdentifier.getDescription());
			}

		}

		// Runs for both the new and the merged record.
		nodeIdentifierDAO.persist(nodeIdentifier);
	}

	public UpdaterIdentifier getParentUpdaterIdentifier() throws DatabaseException {
		return getUniqueUpdaterIdentifier(Node.NodeType.PARENT);
	}
	public UpdaterIdentifier getCurrentUpdaterIdentifier() throws DatabaseException {
		return getUniqueUpdaterIdentifier(Node.NodeType.MYSELF);
	}

	public boolean setNodeStatus(UpdaterIdentifier updaterIdentifier, ApplicationVersion applicationVersion, ApplicationUpdateDownload.DownloadStatus status) throws DatabaseException {
		return applicationUpdateDownloadDAO.setNodeStatus(updaterIdentifier, applicationVersion, status);
	}

	public List<UpdaterIdentifier> getNodeStatus(ApplicationVersion applicationVersion, ApplicationUpdateDownload.DownloadStatus status, Node.ShareType shareType) {
		return applicationUpdateDownloadDAO.getNodeStatus(applicationVersion, status, shareType);
	}

	@SuppressWarnings("deprecation")
	private UpdaterIdentifier getUniqueUpdaterIdentifier(Node.NodeType nodeType) throws DatabaseException {
		UpdaterIdentifier updaterIdentifier = null;

		List<NodeIdentifier> list = nodeIdentifierDAO.search(nodeType);

		// Used only in log and exception text; every type other than PARENT is described as
		// "atual".
		String description = nodeType == Node.NodeType.PARENT ? "parent" : "atual";

		if(list == null || list.size() == 0) {
			throw new DatabaseException("Nenhum registro do atualizador "+ description +" foi encontrado no banco de dados!");
		}else {

			if(list.size() > 1) {
				logger.error("Existem mais de um registro do atualizador "+description+"! Dados inconsistentes! Pegando o primeiro registro!");
			}

			NodeIdentifier nodeIdentifier = list.get(0);
			if(nodeIdentifier != null) {
				updaterIdentifier = nodeIdentifier.getUpdaterIdentifier();
				if(updaterIdentifier == null) {
					throw new DatabaseException("Existe um registro do atualizador "+ description + " mas os dados não estão disponíveis!");
				}
			}

			return updaterIdentifier;
		}
	}

	public Version getLatestInstalledVersion(Application application) {
		return updateDAO.getLatestInstalledVersion(application);
	}


	/**
	 * Cancels an update or rollback schedule matched against its stored copy; any other Schedule
	 * subtype is ignored. Stored schedules that are already INSTALLED or ROLLBACKED keep their
	 * status. A missing stored copy is only logged.
	 */
	public void cancelSchedule(Schedule schedule) throws UpdaterException {
		if(schedule instanceof UpdateSchedule){
			UpdateSchedule update = (UpdateSchedule)schedule;
			UpdateSchedule updateDb = updateDAO.read(update.getApplicationVersion());

			if(updateDb == null) {
				logger.error("Cancelamento de atualização solicitado para uma versão que não existe no banco de dados! " + update);
			}else {

				if(updateDb.getStatus() == UpdateStatus.INSTALLED) {
					logger.debug("A versão solicitada já foi instalada! Cancelamento não pode ser efetuado!");
				}else {
					// Captured before the status change so that the log shows the previous status.
					String details = updateDb.toString();

					setAndNotifyUpdate(updateDb, UpdateStatus.CANCELLED);

					logger.debug("Cancelamento do update efetuado com sucesso! Detalhes do update (com o status anterior): "+details);	
				}

				//se existe algum download em andamento, é necessário verificar se o background tem possibilidade de fazer o download em outro local
				ApplicationUpdateDownload applicationUpdateDownload = getDownload(update.getApplicationVersion());
				if(applicationUpdateDownload != null) {
					List<Peer> peers = applicationUpdateDownload.getPeers();

					// Only a null peers list counts as having no node to download from; an empty
					// non-null list leaves the download untouched, as does a VALIDATED status.
					if(peers == null && ApplicationUpdateDownload.DownloadStatus.VALIDATED != applicationUpdateDownload.getStatus()) {
						logger.info("Download será ignorado pois a atualização foi cancelada e não existem nós que podem efetuar o download.");
						applicationUpdateDownload.setStatus(ApplicationUpdateDownload.DownloadStatus.IGNORED);
						applicationUpdateDownloadDAO.persist(applicationUpdateDownload);
					}
				}


			}

		}else if(schedule instanceof RollbackSchedule){

			RollbackSchedule rollback = (RollbackSchedule)schedule;
			RollbackSchedule rollbackDb = rollbackDAO.read(rollback.getBaseVersion());

			if(rollbackDb == null) {
				logger.error("Cancelamento de rollback solicitado para uma versão que não existe no banco de dados! " + rollback);
			}else {
				if(rollbackDb.getStatus() == RollbackStatus.ROLLBACKED) {
					logger.debug("A versão solicitada já foi instalada! Cancelamento não pode ser efetuado!");
				}else {

					String details = rollbackDb.toString();
					setAndNotifyRollback(rollbackDb, RollbackStatus.CANCELLED);
					logger.debug("Cancelamento do rollback efetuado com sucesso! Detalhes do update (com o status anterior): "+details);


				}
			}

		}
	}

	/**
	 * Schedules an update unless the installed version is newer than the requested one. An unknown
	 * version becomes NEW. A known one with a status is reset to READY if its dependencies are
	 * downloaded, otherwise NEW. INSTALLED versions are reset as well, which causes a reinstall. A
	 * known record with a null status is not changed. The new status goes onto the incoming
	 * object, while the dependency check uses the stored one.
	 */
	public void addUpdate(UpdateSchedule update) throws DatabaseException, UpdaterException {

		ApplicationVersion appVersion = update.getApplicationVersion();

		Version latestInstalledVersion = updateDAO.getLatestInstalledVersion(appVersion);

		if(latestInstalledVersion != null && latestInstalledVersion.isNewer(appVersion.getVersion())){
			throw new UpdaterException("Versão instalada é maior do que a versão da atualização solicitada! " +
					"Versão instalada: '"+latestInstalledVersion+"', versão solicitada: '"+appVersion.getVersion()+"'.");
		}

		UpdateSchedule dbUpdate = updateDAO.read(appVersion);

		if(dbUpdate == null ) {
			logger.info("Update não existe e será agendado/instalado! ");
			setAndNotifyUpdate(update, UpdateStatus.NEW);

		}else if(dbUpdate.getStatus() != null) {
			if(dbUpdate.getStatus() == UpdateStatus.INSTALLED) {
				logger.info("Update já existe e já foi instalado, mas será reinstalado!");
			}

			if(installer.isPackageDependenciesDownloaded(dbUpdate)) {
				logger.info("Update já existe e ainda não foi instalado, colocando-o novamente para 'ready'!");
				setAndNotifyUpdate(update, UpdateStatus.READY);

			}else {
				logger.info("Update já existe e ainda não foi instalado, colocando-o novamente para 'novo'!");
				setAndNotifyUpdate(update, UpdateStatus.NEW);

			}
		}

		// An attached download is registered through addDownload, which may wake the Downloader.
		if(update.getDownload() != null) {
			addDownload(update.getDownload());
		}

		// Called on every path that gets past the version check, even when no status was changed.
		installer.checkUpdates();
	}

	public List<UpdateSchedule> getReadyToInstallUpdates() {
		return updateDAO.getReadyToInstallUpdates();
	}
	
	public List<RollbackSchedule> getReadyRollbacks() {
		return rollbackDAO.searchByStatus(RollbackStatus.READY);
	}
	
	public void setUpdate(UpdateSchedule update) throws DatabaseException {
		updateDAO.persist(update);
	}
	public void setRollback(RollbackSchedule rollback) throws DatabaseException {
		rollbackDAO.persist(rollback);
	}

	/**
	 * Stores the new rollback status and reports it to the parent. Null arguments throw
	 * NullPointerException.
	 */
	public void setAndNotifyRollback(RollbackSchedule rollback, RollbackStatus newStatus) throws DatabaseException{

		if(rollback == null || newStatus == null) {
			throw new NullPointerException("Rollback/status não podem ser nulos!");
		}

		// A completed rollback also marks the update schedule for the same base version as
		// CANCELLED, if one exists, and stamps the rollback date.
		if(newStatus == RollbackStatus.ROLLBACKED){
			UpdateSchedule update = updateDAO.read(rollback.getBaseVersion());

			if(update != null){
				update.setStatus(UpdateStatus.CANCELLED);
				updateDAO.persist(update);
			}

			rollback.setRollbackDate(Calendar.getInstance());
		}
		
		rollback.setStatus(newStatus);
		// Runs outside the try, so a persistence failure propagates and no message is sent.
		rollbackDAO.persist(rollback);

		// Sending failures, including a missing MYSELF or PARENT record, are only logged, so the
		// stored status stays even if the parent is never told.
		try {

			UpdateStatusMessage message = new UpdateStatusMessage();
			message.setApplicationVersion(rollback.getBaseVersion());

			UpdaterIdentifier myNode = getCurrentUpdaterIdentifier();
			message.setNodeUpdatedIdentifier(myNode);
			message.setStatus(convertType(newStatus));
			message.setType(ScheduleType.ROLLBACK);

			CommunicationClient.sendMessage(getParentUpdaterIdentifier(), message);

		}catch(CommunicationException e) {
			logger.error("Erro ao enviar mensagem de status de rollback para o 'parent'!", e);
		} catch (DatabaseException e) {
			logger.error("Não foi possível enviar mensagem de status de rollback. Mensagem: '"+e.getMessage()+"'.",e);
		}


	}

	/**
	 * Stores the new update status and reports it to the parent, together with the schedule date.
	 * Null arguments throw NullPointerException.
	 */
	public void setAndNotifyUpdate(UpdateSchedule update, UpdateStatus newStatus) throws DatabaseException{

		if(update == null || newStatus == null) {
			throw new NullPointerException("Atualização/status não podem ser nulos!");
		}		

		if(newStatus == UpdateStatus.INSTALLED){
			update.setInstallDate(Calendar.getInstance());

			// The count of rows changed by setUpdatesUnnecessary is only logged. A failure there
			// propagates before the status is written.
			int rows = updateDAO.setUpdatesUnnecessary(update.getApplicationVersion());
			if(rows > 0){
				logger.info(rows+" registros de atualizações antigas foram modificadas para 'desnecessárias' diante da nova atualização!");
			}
		}

		// A persistence failure here is logged rather than thrown, so the message below is still
		// sent with the new status.
		try {
			update.setStatus(newStatus);
			updateDAO.persist(update);	
		}catch(DatabaseException e) {
			logger.error("Não foi possível modificar status de atualização no banco para 'erro'!", e);
		}


		try{
			UpdateStatusMessage message = new UpdateStatusMessage();
			message.setScheduleDate(update.getScheduleDate());
			message.setApplicationVersion(update.getApplicationVersion());

			UpdaterIdentifier myNode = getCurrentUpdaterIdentifier();
			message.setNodeUpdatedIdentifier(myNode);
			message.setStatus(convertType(newStatus));
			message.setType(ScheduleType.UPDATE);

			CommunicationClient.sendMessage(getParentUpdaterIdentifier(), message);
		}catch(CommunicationException e) {
			logger.error("Erro ao enviar mensagem de status de atualização para o pai!", e);
		} catch (DatabaseException e) {
			logger.error("Não foi possível enviar mensagem de status de atualização. Mensagem: '"+e.getMessage()+"'.",e);
		}

	}

	/**
	 * INSTALLED is reported as SUCCESS. ERROR, and any status not listed, is reported as ERROR.
	 */
	private ScheduleStatus convertType(UpdateStatus updateStatus) {
		switch (updateStatus) {
		case NEW:
			return ScheduleStatus.NEW;
		case INSTALLED:
			return ScheduleStatus.SUCCESS;
		case READY:
			return ScheduleStatus.READY;
		case CANCELLED:
			return ScheduleStatus.CANCELLED;
		case ERROR:
		default:
			return ScheduleStatus.ERROR;
		}
	}
	/**
	 * ROLLBACKED is reported as SUCCESS. Any status other than READY, ROLLBACKED or CANCELLED is
	 * reported as ERROR.
	 */
	private ScheduleStatus convertType(RollbackStatus rollbackStatus) {
		switch (rollbackStatus) {
		case READY:
			return ScheduleStatus.READY;
		case ROLLBACKED:
			return ScheduleStatus.SUCCESS;
		case CANCELLED:
			return ScheduleStatus.CANCELLED;
		default:
			return ScheduleStatus.ERROR;
		}
	}

	public List<ApplicationUpdateDownload> getDownloadsNotCompleted() {
		return applicationUpdateDownloadDAO.getDownloadsNotCompleted();
	}

	/**
	 * Stores an unknown download as given. For a known one, the stored record is reused and the
	 * incoming object is not persisted. It is left alone if VALIDATED and its package file exists;
	 * otherwise its retry data is reset. A known record with a null status is not changed. The
	 * Downloader is woken only when something new needs fetching.
	 */
	public void addDownload(ApplicationUpdateDownload applicationUpdateDownload) throws DatabaseException {
		ApplicationUpdateDownload dbDownload = applicationUpdateDownloadDAO.read(applicationUpdateDownload.getApplicationVersion());

		boolean wakeUpWorker = false;
		if(dbDownload == null) {
			logger.info("Download não existe e será baixado! " + applicationUpdateDownload);
			applicationUpdateDownloadDAO.persist(applicationUpdateDownload);
			wakeUpWorker = true;
		}else {
			ApplicationUpdateDownload.DownloadStatus downloadStatus = dbDownload.getStatus(); 

			if(downloadStatus != null) {

				ApplicationVersion applicationVersion = applicationUpdateDownload.getApplicationVersion();
				if(downloadStatus == ApplicationUpdateDownload.DownloadStatus.VALIDATED
						&& Installer.getPackagePath(applicationVersion.getVendor(), applicationVersion.getId(), applicationVersion.getVersion()).exists()) {
					logger.info("Download existe e é válido, ele não será baixado novamente!");
				}else {
					logger.info("Download existe mas não foi validado, dados serão resetados e ele será baixado novamente!");
					resetErrorInfo(dbDownload);
					wakeUpWorker = true;
				}
			}
		}
		if(wakeUpWorker) {
			downloader.wakeUp();
		}
	}

	/**
	 * Accepts a rollback only when the latest installed version equals its base version. It then
	 * marks every update of the base version unnecessary and records the rollback as READY with a
	 * parent notification. After that it informs ApplicationUpdaterService and lets the installer
	 * check for work.
	 */
	public void addRollback(RollbackSchedule rollback) throws UpdaterException {
		ApplicationVersion rollbackVersion = rollback.getBaseVersion();

		if(rollback == null || rollback.getBaseVersion() == null){
			throw new NullPointerException("Dados do rollback nulos!");
		}
		if(rollbackVersion == null) {
			throw new NullPointerException("Versão base do rollback não pode ser nula!");
		}

		Version latestVersion = updateManager.getLatestInstalledVersion(rollbackVersion);

		if(latestVersion == null){
			throw new UpdaterException("Nenhuma atualização instalada para a aplicação!"+rollbackVersion);
		}
		
		// Equality is required, not ordering. For example, base version 2.0 against installed 2.1
		// is rejected.
		if(!latestVersion.equals(rollbackVersion.getVersion())){
			throw new UpdaterException("A versão atual da aplicação difere da solicitada! " +
					"Versão atual: '"+ latestVersion + "', versão base do rollback: '" + rollbackVersion + ". " +
							"Aplicação: '"+rollbackVersion+"'.");
		}
		
		updateDAO.setAllUpdatesUnnecessary(rollback.getBaseVersion());
		setAndNotifyRollback(rollback, RollbackStatus.READY);
		
		ApplicationUpdaterService.getInstance().rollbackReady(rollback);
		
		installer.checkUpdates();
	
	}

	/**
	 * Does nothing for a null download or one without an application version. Otherwise it sets
	 * the status to NEW, retries to 0 and the next retry date to the current moment, then persists
	 * the record.
	 */
	private void resetErrorInfo(ApplicationUpdateDownload applicationUpdateDownload) throws DatabaseException{
		if(applicationUpdateDownload == null || applicationUpdateDownload.getApplicationVersion() == null) {
			return;
		}

		applicationUpdateDownload.setStatus(ApplicationUpdateDownload.DownloadStatus.NEW);
		applicationUpdateDownload.setRetries(0);
		applicationUpdateDownload.setNextRetryDate(Calendar.getInstance());

		setDownload(applicationUpdateDownload);

	}	


	public void setDownload(ApplicationUpdateDownload applicationUpdateDownload) throws DatabaseException {
		applicationUpdateDownloadDAO.persist(applicationUpdateDownload);
	}
	
	public ApplicationUpdateDownload getDownload(ApplicationVersion pk) throws DatabaseException{
		return applicationUpdateDownloadDAO.read(pk);
	}
	
	/**
	 * These lookups pass straight to the DAOs, which decide ordering, timing and what counts as
	 * "next".
	 */
	public RollbackSchedule getNextRollback() throws DatabaseException{
		return rollbackDAO.getNextRollbackSchedule();
	}
	
	public UpdateSchedule getNextUpdate() throws DatabaseException{
		return updateDAO.getNextUpdate();
	}
	
	public ApplicationUpdateDownload getNextDownload() throws DatabaseException{
		return applicationUpdateDownloadDAO.getNextDownload();
	}

	public long getNextDownloadTime() throws DatabaseException {
		return applicationUpdateDownloadDAO.getNextDownloadTime();
	}

	public long getNextUpdateTime() throws DatabaseException {
		return updateDAO.getNextUpdateTime();
	}
	
	public long getNextUpdateTimeFrom(long from) throws DatabaseException {
		return updateDAO.getNextUpdateTimeFrom(from);
	}
	
	public UpdateSchedule getUpdate(ApplicationVersion pk) throws DatabaseException{
		return updateDAO.read(pk);
	}
}
