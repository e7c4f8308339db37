/*
 * Saves updater application records under extra rules and makes sure a root record described "WEB
 * GUI" exists. persist clears the address and port of a record being deactivated, refuses any
 * change to uuid 1, and refuses deactivation while active children exist, then hands off to the
 * inherited merge or persist. verifyRootApp looks for the root by description and, when none is
 * found, builds one from the MessagingConstants bundle and a local address and saves it through
 * persist. The remaining methods forward queries to the injected DAO, which getDelegate also gives
 * to the inherited CRUD methods.
 */
package com.belrelia.updater.business;

import com.belrelia.updater.api.Version;
import com.belrelia.updater.constants.SIM_NAO_01;
import com.belrelia.updater.domain.Application;
import com.belrelia.updater.domain.ApplicationId;
import com.belrelia.updater.domain.Application_;
import com.belrelia.updater.exception.ApplicationException;
import com.belrelia.updater.exception.ViolationApplicationException;
import com.belrelia.updater.persistence.ApplicationDAO;
import com.belrelia.updater.persistence.criteria.predicates.IExpression;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.inject.Inject;

public class ApplicationBusiness extends UpdaterDelegateCrud<Application, Long, ApplicationDAO> {

	/** Código de erro para <code>ViolationApplicationException</code>. */
	private static final String IMPOSSIVEL_OBTER_IP_LOCAL = "IMPOSSIVEL_OBTER_IP_LOCAL";

	/** Código de erro para <code>ViolationApplicationException</code>. */
	private static final String NAO_PODE_INATIVAR_COM_FILHOS = "NAO_PODE_INATIVAR_COM_FILHOS";

	/** Código de erro para <code>ViolationApplicationException</code>. */
	private static final String IMPOSSIVEL_ALTERACAO_ATUALIZADOR_RAIZ = "IMPOSSIVEL_ALTERACAO_ATUALIZADOR_RAIZ";

	@Inject
	private ApplicationDAO dao;

	@Override
	protected ApplicationDAO getDelegate() {
		return dao;
	}

	/**
	 * @see UpdaterDelegateCrud#persist(Pojo)
	 */
	@Override
	public Application persist(Application application) {

		// getActivated must not be null here; a record marked "N" is stored with a null address
		// and port 0.
		if (application.getActivated().equals("N")) {
			application.setAddress(null);
			application.setPort(0);
		}

		/**
		 * Regra que não permite a alteração do atualizador o raiz.
		 */
		if (Long.valueOf(1).equals(application.getUuid())) {
			throw new ViolationApplicationException("O atualizador raiz não pode ser alterado.",
					IMPOSSIVEL_ALTERACAO_ATUALIZADOR_RAIZ);
		}
		// Throws only when the record is being set to "N" and at least one child with activation
		// "S" has it as parent; for a new record the lookup runs with a null parent.
		if (!this.findByParentByActivationStatus(application.getUuid(), "S").isEmpty()
				&& application.getActivated().equals("N")) {
			throw new ViolationApplicationException("O atualizador raiz não pode ser inativado.",
					NAO_PODE_INATIVAR_COM_FILHOS);
		}

		Application app = null;

		// Records without uuid go through merge and records with one through persist; the caller
		// receives whatever the delegate returns.
		if (application.getUuid() == null) {
			app = super.merge(application);
		} else {
			app = super.persist(application);
		}

		return app;
	}

	public void verifyRootApp(){
		List<IExpression<Application>> atributos = new ArrayList<>();

		// The root is recognised only by this exact description, which createRootApplication also
		// sets, so a renamed root makes the next call create another one.
		atributos.add((cb, from) -> cb.equal(from.get(Application_.description), "WEB GUI" ));

		List<Application> lista = this.dao.search(atributos);

		if (lista.isEmpty()){
			Application webGui = createRootApplication();
			// The new root is active and has a null uuid, so it passes the rules in persist and is
			// merged.
			persist(webGui);
		}

	}

	private Application createRootApplication() {

		ResourceBundle bundle = ResourceBundle.getBundle("MessagingConstants");

		InetAddress inetAddress = obterIP();

		// The bundle's endHostLocal, when set, is the root's address. Without it, an interface that
		// is up and not loopback is needed to create the root application.
		if (inetAddress == null && !bundle.containsKey("endHostLocal")) {

			throw new ViolationApplicationException("Não foi possível obter o IP da máquina local.",
					IMPOSSIVEL_OBTER_IP_LOCAL);

		}

		Application webGui = new Application();

		// endHostLocal, when present, wins over the detected address; inetAddress is only used
		// when the key is absent, and the guard above has then made it non-null.
		webGui.setAddress(bundle.containsKey("endHostLocal") ? bundle.getString("endHostLocal") : inetAddress.getHostAddress());
		// identServicoLocal must exist and hold a decimal integer, or getString throws
		// MissingResourceException or parseInt throws NumberFormatException.
		webGui.setPort(Integer.parseInt(bundle.getString("identServicoLocal")));

		webGui.setDescription("WEB GUI");

		webGui.setVersion(new Version("1.0"));

		webGui.setUuid(null);

		webGui.setActivated("S");

		return webGui;

	}

	public Application search(String keyAsString){
		// Throws NumberFormatException when the text is not a decimal long, e.g. "12a".
		return super.search(Long.parseLong(keyAsString));
	}



	public List<ApplicationId> searchSupportedApps(Long uuidApplication){
		return this.dao.searchSupportedApps(uuidApplication);
	}

	public List<Application> searchByApplicationId(Long uuidApplicationId){
		return this.dao.searchByApplicationId(uuidApplicationId);
	}

	public List<Application> searchByApplicationIdAndDescription(Long uuidApplicationId, String description){
		return this.dao.searchByApplicationIdAndDescription(uuidApplicationId, description);
	}

	public List<Application> searchByApplicationIdByActivationStatus(Long uuidApplicationId, String activated){
		return this.dao.searchByApplicationIdByActivationStatus(uuidApplicationId, activated);
	}

	public List<Application> findByParent(Long parent){
		return this.dao.findByParent(parent);
	}

	public List<Application> findByParentByActivationStatus(Long parent, String activated){
		return this.dao.findByParentByActivationStatus(parent, activated);
	}

	/**
	 * Returns the first address of the first interface that is up, not loopback and has at least
	 * one address, in the platform's enumeration order; null when none qualifies. A
	 * SocketException becomes an ApplicationException.
	 */
	private static InetAddress obterIP() {

		Enumeration<NetworkInterface> networkInterfaces;

		try {
			InetAddress retorno = null;

			for (networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {

				NetworkInterface networkInterface = networkInterfaces.nextElement();
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();

				if (networkInterface.isUp() && (!networkInterface.isLoopback()) && (addresses != null)) {

					if (addresses.hasMoreElements()) {
						retorno = addresses.nextElement();
						break;
					}

				}
			}

			return retorno;

		} catch (SocketException e) {
			throw new ApplicationException(e);
		}

	}

	public List<Application> searchOrderedByUUID(String ordered){
		return this.dao.searchOrderedByUUID(ordered);
	}

	public void inativarApplication(Long uuidApplication) {

		Application app = this.dao.findById(uuidApplication);
		if (app == null) {
			throw new ApplicationException("Atualizador de id " + uuidApplication + " não encontrado");
		}
		// Writes through the DAO directly, so the uuid 1 and active-children checks of persist do
		// not run, and address and port are left as they are.
		app.setActivated(SIM_NAO_01.NAO.getValue());
		this.dao.merge(app);

	}

  public List<Application> searchOrderedByActive(String order, String activated){
		return this.dao.searchOrderedByActive(order,activated);
	}
	public List<Application> searchByAddress(String address){
		return this.dao.searchByAddress(address);
	}
}
