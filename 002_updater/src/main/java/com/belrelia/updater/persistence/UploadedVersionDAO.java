/*
 * Queries and soft-deletes UploadedVersion entities, using the deleted column to mark logical
 * deletion. Most finders collect IExpression lambdas and pass them to the inherited search.
 * search() is overridden to list every row by uuid descending, and removeLogically flags a row
 * instead of removing it.
 */
package com.belrelia.updater.persistence;

import com.belrelia.updater.api.Version;
import com.belrelia.updater.constants.SIM_NAO_01;
import com.belrelia.updater.domain.UploadedVersion;
import com.belrelia.updater.exception.ApplicationException;
import com.belrelia.updater.persistence.criteria.predicates.IExpression;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadedVersionDAO extends DAOGenerico<UploadedVersion, Long>
		implements Serializable {

	private static final long serialVersionUID = 2197491783742129806L;

	protected static final Logger logger = LoggerFactory
			.getLogger(UploadedVersionDAO.class);

	/**
	 * Finds the stored version with the same application id and version as the given object,
	 * returning the first match or null. The deleted flag is not checked here, so logically
	 * deleted rows can be returned.
	 */
	public UploadedVersion search(final UploadedVersion uploadedVersion) {
		List<IExpression<UploadedVersion>> atributos = new ArrayList<IExpression<UploadedVersion>>();
		atributos.add((cb, from) -> cb.equal(from.get("applicationId"),
				uploadedVersion.getApplicationId()));
		atributos.add((cb, from) -> cb.equal(from.get("version"),
				uploadedVersion.getVersion()));

		List<UploadedVersion> result = super.search(atributos);
		return !result.isEmpty() ? result.get(0) : null;
	}

	/**
	 * Overrides the inherited listing to sort by uuid descending; no deleted filter is applied.
	 */
	@Override
	public List<UploadedVersion> search() {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<UploadedVersion> cq = cb.createQuery(persistentClass);
		Root<UploadedVersion> from = cq.from(persistentClass);
		cq.select(from).orderBy(cb.desc(from.get("uuid")));
		return em.createQuery(cq).getResultList();
	}

	/**
	 * Search all non-deleted uploaded versions for one particular
	 * applicationId.
	 */
	public List<UploadedVersion> searchByApplicationId(
			final Long applicationId_uuid) {
		List<IExpression<UploadedVersion>> atributos = new ArrayList<IExpression<UploadedVersion>>();
		atributos.add((cb, from) -> cb.equal(
				from.get("applicationId").get("uuid"),
				applicationId_uuid));
		// To retrieve only "non-deleted" versions

		EntityManagerFactory emf = em.getEntityManagerFactory();
		// The dialect is read from the factory properties and logged. It must be present, or the
		// toLowerCase call below fails with a NullPointerException.
		Map<String, Object> props = emf.getProperties();
		logger.info("prop: hibernate.dialect valor: "
				+ props.get("hibernate.dialect"));

		String dialect = (String) props.get("hibernate.dialect");

		// The "deleted" column is compared against "N" for every database dialect
		Boolean isOracle = dialect.toLowerCase().contains("oracle");

		if (isOracle) {
			atributos.add((cb, from) -> cb.equal(from.get("deleted"), "N")); // All versions marked as available ("N") are fetched
		} else {
			atributos.add((cb, from) -> cb.equal(from.get("deleted"), "N"));

		}

		return super.search(atributos);
	}

	/**
	 * Search all non-deleted uploaded versions with one particular
	 * ApplicationId (which respectively consists of id and vendor) and
	 * Version (e.g. "023.000-052").
	 */
	public List<UploadedVersion> searchByApplicationIdAndVersion(
			final Long applicationId_uuid, final Version version) {
		return searchByApplicationIdAndVersion(applicationId_uuid, version,
				false);
	}

	/***
	 * For a particular "applicationId_uuid" => takes all UploadedVersions with
	 * the particular Version, either only the logically deleted ones or only
	 * the non-deleted ones, according to "fetchLogicallyDeleted".
	 */
	public List<UploadedVersion> searchByApplicationIdAndVersion(
			final Long applicationId_uuid, final Version version,
			final boolean fetchLogicallyDeleted) {

		List<IExpression<UploadedVersion>> atributos = new ArrayList<IExpression<UploadedVersion>>();
		atributos.add((cb, from) -> cb.equal(
				from.get("applicationId").get("uuid"),
				applicationId_uuid));
		atributos.add((cb, from) -> cb.equal(from.get("version"), version));
		// "S" selects logically deleted rows and "N" selects the others, so rows holding any other
		// value are never returned.
		atributos.add((cb, from) -> cb.equal(from.get("deleted"),
				fetchLogicallyDeleted ? "S" : "N"));
		return super.search(atributos);
	}

	/**
	 * Marks the version as deleted and returns it. A version already marked, compared ignoring
	 * case, is returned without a write. For an unknown id, find returns null; the resulting
	 * exception, like any other, is logged and wrapped in an ApplicationException.
	 */
	@Transactional
	public UploadedVersion removeLogically(Long id) {
		try {
			UploadedVersion u = em.find(UploadedVersion.class, id);
			if (u.getDeleted()
					.equalsIgnoreCase(SIM_NAO_01.SIM.getValue())) {
				return u;
			}
			u.setDeleted(SIM_NAO_01.SIM.getValue());
			// merge returns the managed instance, and that instance is what the caller receives.
			UploadedVersion mergeResult = em.merge(u);
			em.persist(mergeResult);
			return mergeResult;
		} catch (Exception e) {
			logger.error("Erro removendo o objeto logicamente.", e);
			throw new ApplicationException(e);
		}
	}
}
