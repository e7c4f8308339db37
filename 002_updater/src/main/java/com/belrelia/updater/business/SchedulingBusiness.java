/*
 * Keeps update schedules for applications and announces them to the updater network. saveOrUpdate
 * and cancel build a message (an update descriptor read from the package repository, or a cancel
 * notice), attach a tree running from the root application through the target's parents down to
 * the target, and send it to the host and communication port of the first node below the root;
 * send failures are only logged. Every save goes through persist, which checks new Update
 * schedules against the last successful version and against unfinished schedules for the same
 * version. The other methods change a status and save, or forward queries to the DAO.
 */
package com.belrelia.updater.business;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.ExcecaoErroEnvioMensagem;
import com.fensaro.services.communication.messaging.ExcecaoErroInstanciacaoControlador;
import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.communication.messages.CancelScheduleMessage;
import com.belrelia.updater.communication.messages.NodeInfo;
import com.belrelia.updater.communication.messages.ScheduleStatus;
import com.belrelia.updater.communication.messages.ScheduleType;
import com.belrelia.updater.communication.messages.SchedulerMessage;
import com.belrelia.updater.communication.messages.Tree;
import com.belrelia.updater.communication.messages.UpdateSchedulerMessage;
import com.belrelia.updater.communication.messages.UpdaterRequestMessage;
import com.belrelia.updater.descriptor.UpdateDescriptor;
import com.belrelia.updater.descriptor.UpdateDescriptorHandler;
import com.belrelia.updater.domain.Application;
import com.belrelia.updater.domain.Cancel;
import com.belrelia.updater.domain.Scheduling;
import com.belrelia.updater.domain.Update;
import com.belrelia.updater.domain.UploadedVersion;
import com.belrelia.updater.domain.pagination.FilterParam;
import com.belrelia.updater.domain.pagination.SchedulingFilterResult;
import com.belrelia.updater.exception.ApplicationException;
import com.belrelia.updater.persistence.SchedulingDAO;
import com.belrelia.updater.util.UpdaterUtil;
import com.belrelia.updater.web.listener.ApplicationListener;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe de regra de negócio para {@link com.belrelia.updater.domain.Scheduling}
 *
 *
 */
public class SchedulingBusiness extends UpdaterDelegateCrud<Scheduling, Long, SchedulingDAO> {

	protected static final Logger LOGGER = LoggerFactory.getLogger(SchedulingBusiness.class);
	/**
	 * Read once at class load from ApplicationListener and used by fillUpdate as the package
	 * repository root; it is separate from repositoryName below.
	 */
	public static final String REPOSITORY_NAME = ApplicationListener.getRepositoryName();

	@Inject
	private SchedulingDAO dao;
	@Inject
	private ApplicationBusiness applicationBusiness;
	private static String repositoryName;
	static {
		// Uses the server data-directory system property when set and the user's home directory
		// otherwise, then appends ApplicationUpdater/repository.
		String base = System.getProperty("jboss.server.data.dir");

		if (base == null) {
			base = System.getProperty("user.home");
		}

		repositoryName = Paths.get(base, "ApplicationUpdater", "repository").toString();
	}

	public static String getRepositoryName() {
		return repositoryName;
	}

	@Override
	protected SchedulingDAO getDelegate() {
		return dao;
	}

	public void updateStatus(Long uuidScheduling, ScheduleStatus status) {

		// The scheduling must exist; the change is saved through persist, so an Update set to NEW
		// is validated again.
		Scheduling s = this.getDelegate().search(uuidScheduling);
		s.setStatus(status);
		persist(s);

	}

	public SchedulingFilterResult filteredSearch(FilterParam filter) {

		return this.getDelegate().filteredSearch(filter);

	}

	public SchedulingFilterResult filteredSearchUnion(FilterParam filter) {

		return this.getDelegate().filteredSearchUnion(filter);

	}

	public Scheduling search(Long uuid, List<ScheduleStatus> status) {

		return this.getDelegate().search(uuid, status);

	}

	public Scheduling searchByAppId(Long id, List<ScheduleStatus> status) {
		// The application entity is loaded first because the DAO filters by the entity itself.
		Application app = applicationBusiness.search(id);
		return this.getDelegate().searchByAppAndStatus(app, status);
	}

	public Scheduling searchLastSuccessScheduling(Application application) {

		return this.getDelegate().searchLastSuccessScheduling(application);

	}


	public List<Scheduling> searchNotFinished(Application application, UploadedVersion uploadedVersion) {

		return this.getDelegate().searchNotFinishedScheduling(application, uploadedVersion);

	}

	public List<Scheduling> searchNotFinished(UploadedVersion uploadedVersion) {

		return this.getDelegate().searchNotFinishedScheduling(uploadedVersion);

	}

	@Override
	public Scheduling persist(Scheduling scheduling) {

		this.validateScheduling(scheduling);

		return super.persist(scheduling);

	}

	/**
	 * Runs in its own transaction, independent of any transaction of the caller.
	 */
	@Transactional(Transactional.TxType.REQUIRES_NEW)
	public Scheduling saveOrUpdate(Scheduling scheduling) {

		Scheduling retorno = null;
		try {

			boolean novoAgendamento = scheduling.getUuid() == null;

			// Reference time built from the current clock with seconds and milliseconds zeroed and
			// the calendar then set to UTC; a missing or earlier scheduleDate is raised to it.
			Calendar c = GregorianCalendar.getInstance();
			c.setTime(new Date());
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.setTimeZone(TimeZone.getTimeZone("UTC"));

			if (scheduling.getScheduleDate() == null || scheduling.getScheduleDate().before(c.getTime())) {
				scheduling.setScheduleDate(c.getTime());
			}

			UpdaterRequestMessage message;

			// A schedule without uuid is new, set to NEW and announced with an update message; an
			// existing one is announced with a cancel message. The message is built before saving,
			// so an exception while building it leaves nothing saved.
			if (novoAgendamento) {
				scheduling.setStatus(ScheduleStatus.NEW);
				message = createMessage(scheduling, Update.class);
			} else {
				message = createMessage(scheduling, Cancel.class);
			}

			// An ApplicationException from validation is not caught here, so a rejected schedule
			// sends no message.
			retorno = persist(scheduling);

			UpdaterIdentifier ui = message.getCurrentNodeInfo().getUpdaterIdentifier();

			// Sent as host:communicationPort of the first node below the root; messaging
			// exceptions are logged and the saved schedule is still returned.
			ControladorDeMensagens.getInstanciaControladorDeMensagens()
					.enviaMensagem(message, new Servico(ui.getHost() + ":" + ui.getCommunicationPort()));

		} catch (ExcecaoErroEnvioMensagem e) {
			LOGGER.error("Agendamento salvo. Mensagem não enviada.", e);
		} catch (ExcecaoParametroInvalido | ExcecaoErroInstanciacaoControlador e) {
			LOGGER.error("Agendamento salvo. Erro no envio da mensagem.", e);
		}

		return retorno;
	}



	public Scheduling cancel(Long uuidScheduling) {

		return cancel(this.search(uuidScheduling));

	}

	public Scheduling cancel(Scheduling scheduling) {

		// The cancel message goes out first; whatever its outcome, the status becomes CANCELLED
		// and is saved, which skips validation because it only applies to NEW Update schedules.
		try {
			UpdaterRequestMessage message = createMessage(scheduling, Cancel.class);
			UpdaterIdentifier ui = message.getCurrentNodeInfo().getUpdaterIdentifier();
			ControladorDeMensagens.getInstanciaControladorDeMensagens()
					.enviaMensagem(message, new Servico(ui.getHost() + ":" + ui.getCommunicationPort()));
		} catch (ExcecaoParametroInvalido | ExcecaoErroEnvioMensagem | ExcecaoErroInstanciacaoControlador e) {
			LOGGER.error("Agendamento cancelado. Mensagem não enviada.", e);
		}
		scheduling.setStatus(ScheduleStatus.CANCELLED);
		return persist(scheduling);

	}

	public Scheduling completeWS(Long uuidScheduling) {

		return completeWS(this.search(uuidScheduling));

	}

	public Scheduling completeWS(Scheduling scheduling) {

		scheduling.setStatus(ScheduleStatus.SUCCESS);
		return persist(scheduling);

	}

	public Scheduling completeErrorWS(Long uuidScheduling) {

		return completeWSError(this.search(uuidScheduling));

	}

	public Scheduling completeWSError(Scheduling scheduling) {

		scheduling.setStatus(ScheduleStatus.ERROR);
		return persist(scheduling);

	}

	public int cancelByUploadedVersion(UploadedVersion uploadedVersion) {

		// Each unfinished schedule of this uploaded version is cancelled with its own message; the
		// result is how many were found, 0 for a null list.
		List<Scheduling> l = this.searchNotFinished(uploadedVersion);

		if (l != null) {

			for (Scheduling scheduling : l) {
				this.cancel(scheduling);
			}

			return l.size();

		}

		return 0;

	}

	private void validateScheduling(Scheduling s) {

		// getUploadedVersion must be non-null for every schedule saved, even when no rule below
		// applies.
		Version versao = s.getUploadedVersion().getVersion();
		// Example: last success at 2.0 and a chosen 1.5 gives compareTo below 0 and is refused,
		// while 2.0 again passes; an unfinished schedule for the same application and uploaded
		// version also refuses it.
		if (s instanceof Update && s.getStatus() == ScheduleStatus.NEW) {
			Version version = null;
			Scheduling lastSuccessScheduling = searchLastSuccessScheduling(s.getApplication());
			if (lastSuccessScheduling != null) {
				version = lastSuccessScheduling.getUploadedVersion().getVersion();
				if (version != null && versao.compareTo(version) < 0) {
					throw new ApplicationException("A versão selecionada para \"" + s.getApplication().getDescription()
							+ "\" deve ser maior ou igual a atual. Versão atual: " + version);
				}
			}
			if (!searchNotFinished(s.getApplication(), s.getUploadedVersion()).isEmpty()) {
				throw new ApplicationException(
						"Agendamento não concluído para \"" + s.getApplication().getDescription()
								+ "\". Existe Agendamento em andamento para versão \"" + versao + "\"");
			}
		}

	}

	private <T extends Scheduling> UpdaterRequestMessage createMessage(Scheduling scheduling, Class<T> messageClazz) {

		Object o;

		// Update messages carry the schedule date as a Calendar in the default zone; any other
		// class gives a cancel message. Both are cast to UpdaterRequestMessage below.
		if (Update.class.equals(messageClazz)) {
			o = fillUpdate(scheduling);
			Calendar cal = Calendar.getInstance();
			cal.setTime(scheduling.getScheduleDate());
			((SchedulerMessage) o).setScheduleDate(cal);

		} else {
			o = fillCancel(scheduling);
		}

		UpdaterRequestMessage message = null;
		Tree<NodeInfo> tree = createTree(scheduling.getApplication());
		// createTree always puts at least the target below the root, so next() has a subtree.
		// Example: parents [R, A] and target B give R→A→B, making A the current node; with parents
		// [R] it is B.
		Iterator<Tree<NodeInfo>> iter = tree.getSubTrees().iterator();
		NodeInfo firstChild = iter.next().getHead();
		UpdaterIdentifier updaterIdentifier = tree.getHead().getUpdaterIdentifier();
		// Alters the identifier held by the root node of the tree being sent, giving it the local
		// network server's port and the "ftp" protocol.
		updaterIdentifier.setNetworkPort(ApplicationListener.getNetworkServer().getPort());
		updaterIdentifier.setNetworkProtocol("ftp");
		message = (UpdaterRequestMessage) o;
		message.setCurrentNodeInfo(firstChild);
		message.setTree(tree);

		return message;

	}

	private SchedulerMessage fillUpdate(Scheduling scheduling) {
		UpdateSchedulerMessage updateMessage = new UpdateSchedulerMessage();
		UpdateDescriptor descriptor = new UpdateDescriptor();

		// Introduzir versao, Descricao , vendor e Id

		descriptor.setVersion(scheduling.getUploadedVersion().getVersion());
		descriptor.setDescription(scheduling.getUploadedVersion().getDescription());
		descriptor.setVendor(scheduling.getUploadedVersion().getApplicationId().getVendor());
		descriptor.setId(scheduling.getUploadedVersion().getApplicationId().getId());

		UpdateDescriptor.PackageInfo packageInfo = new UpdateDescriptor.PackageInfo();
		packageInfo.setAllowRollback(false);
		packageInfo.setType(UpdateDescriptor.PackageType.full);
		descriptor.setPackageInfo(packageInfo);

		File repoPath;

		// Major and minor go through UpdaterUtil.fillText with '0' and length 3 as two directory
		// levels; the path is REPOSITORY_NAME/vendor/id/major/minor/<version>.pkg with vendor and
		// id lowercased.
		String major = UpdaterUtil.fillText("" + descriptor.getVersion().getMajor(), '0', 3, true);
		String minor = UpdaterUtil.fillText("" + descriptor.getVersion().getMinor(), '0', 3, true);

		repoPath = Paths.get(REPOSITORY_NAME, descriptor.getVendor().toLowerCase(), descriptor.getId().toLowerCase(),
				major, minor, descriptor.getVersion() + ".pkg").toFile();
		try {
			// The built descriptor is replaced by the one read from the package. Exceptions are
			// only logged: if reading fails the built descriptor is sent, if validation fails the
			// one read from the package is sent.
			descriptor = UpdateDescriptorHandler.validatePackage(repoPath);
			UpdateDescriptorHandler.validateUpdateDescriptor(descriptor);
		} catch (Exception e) {
			LOGGER.error("Erro ao preencher mensagem.", e);
		}

		updateMessage.setUpdateDescriptor(descriptor);
		return updateMessage;
	}

	private CancelScheduleMessage fillCancel(Scheduling s) {
		CancelScheduleMessage cancelMessage = new CancelScheduleMessage();
		ApplicationVersion appVersion = new ApplicationVersion();
		appVersion.setVersion(s.getUploadedVersion().getVersion());
		appVersion.setId(s.getUploadedVersion().getApplicationId().getId());
		appVersion.setVendor(s.getUploadedVersion().getApplicationId().getVendor());
		appVersion.setDescription(s.getUploadedVersion().getDescription());
		// Cancel messages always name the UPDATE schedule type and identify the version by id,
		// vendor, version and description.
		cancelMessage.setSchedulerType(ScheduleType.UPDATE);
		cancelMessage.setApplicationVersion(appVersion);

		return cancelMessage;
	}

	private Tree<NodeInfo> createTree(Application mustInstall) {

		// getAllParents must be non-empty and index 0 is taken as root; the rest are chained in
		// list order, each IGNORE under the previous, with the target as EXECUTE under the last.
		// Removing the root changes the returned list.
		List<Application> dontInstall = mustInstall.getAllParents();

		Application rootApp = dontInstall.get(0);

		NodeInfo rootNodeInfo = new NodeInfo(rootApp.getUpdaterIdentifier(), NodeInfo.Action.IGNORE);
		Tree<NodeInfo> tree = new Tree<>(rootNodeInfo);
		dontInstall.remove(rootApp);

		NodeInfo node;

		for (Application appParent : dontInstall) {

			node = new NodeInfo(appParent.getUpdaterIdentifier(), NodeInfo.Action.IGNORE);

			tree.addLeaf(rootNodeInfo, node);

			rootNodeInfo = node;

		}

		node = new NodeInfo(mustInstall.getUpdaterIdentifier(), NodeInfo.Action.EXECUTE);

		tree.addLeaf(rootNodeInfo, node);

		return tree;

	}

	public List<Scheduling> searchOrderedByUUID(String ordered) {
		return this.dao.searchOrderedByUUID(ordered);
	}

	public Scheduling searchByAppAddress(String address, List<ScheduleStatus> status) {
		List<Application> app = applicationBusiness.searchByAddress(address);
		// Uses the first application at the address; an empty result makes get(0) throw
		// IndexOutOfBoundsException, whereas searchByAppAddressList returns an empty list.
		return this.getDelegate().searchByAppAndStatus(app.get(0), status);
	}

	/**
	 * Every status starts at 0 so absent ones still appear; each row is [status name, count] with
	 * a BigDecimal or BigInteger count. Example: rows ("NEW", 2) and ("ERROR", 1) give NEW=2,
	 * ERROR=1 and 0 elsewhere.
	 */
	public Map<String, Long> countingScheduling(Long uuidSupportedApp, Long uuidUploadedVersion) {
		Map<String, Long> retorno = new HashMap<>();
		for (ScheduleStatus s : ScheduleStatus.values()) {
			retorno.put(s.name(), 0L);
		}
		List<Object[]> lista = this.getDelegate().countingScheduling(uuidSupportedApp, uuidUploadedVersion);
		if ((lista != null) && (!lista.isEmpty())) {
			for (Object[] obj : lista) {
				if (obj[1] instanceof BigDecimal) {
					retorno.put((String) obj[0], ((BigDecimal) obj[1]).longValue());
				} else {
					retorno.put((String) obj[0], ((BigInteger) obj[1]).longValue());
				}

			}
		}
		return retorno;
	}

	public List<Scheduling> searchByAppAddressList(String address, List<ScheduleStatus> status) {
		List<Application> app = applicationBusiness.searchByAddress(address);
		if ((app != null) && (!app.isEmpty())) {
			return this.getDelegate().searchByAppAndStatusList(app.get(0), status);
		}else{
			return new ArrayList<>(0);
		}
	}
}
