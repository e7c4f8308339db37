/*
 * Runs the queries over Scheduling entities: paged filtered listings, lookups by uuid,
 * application, status or uploaded version, and a per-status count. The two paged searches build a
 * count query and a row query from one FilterParam, each query with its own root, and apply the
 * same predicate builder to both plus the shared ordering builder. Filter and sort keys that are
 * not recognised are ignored. Most single-purpose lookups collect IExpression lambdas and hand
 * them to the inherited search, while a few build a criteria, JPQL or native SQL query directly on
 * the inherited entity manager em.
 */
package com.belrelia.updater.persistence;

import com.belrelia.updater.communication.messages.ScheduleStatus;
import com.belrelia.updater.domain.Application;
import com.belrelia.updater.domain.ApplicationId;
import com.belrelia.updater.domain.ApplicationId_;
import com.belrelia.updater.domain.Application_;
import com.belrelia.updater.domain.Scheduling;
import com.belrelia.updater.domain.Scheduling_;
import com.belrelia.updater.domain.UploadedVersion;
import com.belrelia.updater.domain.UploadedVersion_;
import com.belrelia.updater.domain.pagination.FilterParam;
import com.belrelia.updater.domain.pagination.SchedulingFilterResult;
import com.belrelia.updater.exception.ApplicationException;
import com.belrelia.updater.persistence.criteria.predicates.IExpression;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulingDAO extends DAOGenerico<Scheduling, Long> implements Serializable {

	protected static final Logger logger = LoggerFactory.getLogger(SchedulingDAO.class);

	private static final long serialVersionUID = -6153586627863575258L;

	/**
	 * Returns one page of matches plus the total match count, where every non-empty recognised
	 * filter value must hold at once. The count runs as a separate query because the paged query
	 * only returns the rows of one page.
	 */
	public SchedulingFilterResult filteredSearch(FilterParam filter) {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		Class<? extends Scheduling> clazz = getFilteredSearchClass(filter);
		CriteriaQuery<Scheduling> cq = cb.createQuery(Scheduling.class);
		CriteriaQuery<Long> cqCount = cb.createQuery(Long.class);
		// A criteria query needs its own root, so the predicates are built twice, once per root,
		// instead of being shared between the two queries.
		Root from = cq.from(clazz);
		Root fromCount = cqCount.from(clazz);
		Predicate predicatesSch = filteredPredicates(filter, cb, from);
		Predicate predicatesCount = filteredPredicates(filter, cb, fromCount);
		cqCount.select(cb.count(fromCount)).where(predicatesCount);
		Long count = em.createQuery(cqCount).getSingleResult();

		// Ordering is applied only to the row query; the count query needs none.
		cq.select(from).where(predicatesSch).orderBy(ordering(filter, cb, from));
		TypedQuery<Scheduling> tq = em.createQuery(cq);

		// Pages are 1-based: page 3 with a page size of 10 skips 20 rows and returns at most 10.
		// getPagina() must be at least 1, since page 0 would give a negative offset.
		tq.setFirstResult(((filter.getPagina() - 1)
				* filter.getTamanhoPagina()));
		tq.setMaxResults(filter.getTamanhoPagina());
		return new SchedulingFilterResult(tq.getResultList(), count);
	}

	/**
	 * Uses the same paging as filteredSearch, but a row matches when any one non-empty filter
	 * value matches, and the result also carries the current page number and the page count.
	 */
	public SchedulingFilterResult filteredSearchUnion(FilterParam filter) {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		Class<? extends Scheduling> clazz = getFilteredSearchClass(filter);
		CriteriaQuery<Scheduling> cq = cb.createQuery(Scheduling.class);
		CriteriaQuery<Long> cqCount = cb.createQuery(Long.class);
		Root from = cq.from(clazz);
		Root fromCount = cqCount.from(clazz);
		Predicate predicatesSch = filteredPredicatesUnion(filter, cb, from);
		Predicate predicatesCount = filteredPredicatesUnion(filter, cb, fromCount);
		cqCount.select(cb.count(fromCount)).where(predicatesCount);
		Long count = em.createQuery(cqCount).getSingleResult();
		cq.select(from).where(predicatesSch).orderBy(ordering(filter, cb, from));
		TypedQuery<Scheduling> tq = em.createQuery(cq);
		tq.setFirstResult(((filter.getPagina() - 1)
				* filter.getTamanhoPagina()));
		tq.setMaxResults(filter.getTamanhoPagina());

		// Get the Number of the Pages
		double dcount = (double) count;
		// The page count rounds up: 25 matches at 10 per page gives ceil(2.5) = 3. Zero matches
		// gives 0, which is reported as 1 so callers see at least one page.
		long qtdPaginas = (long) Math
				.ceil(dcount / filter.getTamanhoPagina());

		return new SchedulingFilterResult(tq.getResultList(), count,
				new Long(filter.getPagina()), qtdPaginas == 0 ? 1 : qtdPaginas);
	}

	/**
	 * Lets the filter's "type" entry pick a Scheduling subtype by fully qualified class name, and
	 * defaults to Scheduling when the entry is absent or empty. A class that cannot be loaded, or
	 * a null filter map, is logged and rethrown as an ApplicationException with a generic message.
	 */
	@SuppressWarnings("unchecked")
	private Class<? extends Scheduling> getFilteredSearchClass(
			FilterParam filter) {
		Class<? extends Scheduling> retorno = Scheduling.class;
		try {
			String type = filter.getFiltro().get("type");
			if (type != null && !type.isEmpty()) {
				retorno = (Class<? extends Scheduling>) Class.forName(type);
			}
		} catch (Exception e) {
			logger.error("", e);
			ApplicationException pe = new ApplicationException(
					"A requisição não pode ser processada.");
			throw pe;
		}
		return retorno;
	}

	/**
	 * Starts from an always-true conjunction and ANDs one condition for each recognised key with a
	 * non-null, non-empty value, so an empty filter matches every row. Text keys are
	 * case-insensitive substring matches: both sides are upper-cased and the value is wrapped in
	 * %, so "abc" becomes "%ABC%".
	 */
	private Predicate filteredPredicates(FilterParam filter,
			CriteriaBuilder cb, Root t) {
		Predicate predicate = cb.conjunction();

		for (Map.Entry<String, String> entry : filter.getFiltro().entrySet()) {
			String valor = entry.getValue();
			switch (entry.getKey()) {
			case "app.parent.desc":
				if (valor != null && !valor.isEmpty()) {
					predicate = cb.and(
							predicate,
							cb.like(
									cb.upper(t.get(Scheduling_.application)
											.<Application> get(
													Application_.parent).<String> get(
													Application_.description)),
									"%" + valor.toUpperCase() + "%"));
				}
				break;
			// Matches when the value occurs in either the vendor or the id of the uploaded
			// version's application id.
			case "applicationDesc":
				if (valor != null && !valor.isEmpty()) {
					predicate = cb.and(
							predicate,
							
							cb.or(
									
							cb.like(
									cb.upper(t.get(Scheduling_.uploadedVersion).<UploadedVersion> get(UploadedVersion_.applicationId)
									.<String> get(ApplicationId_.vendor)),
									"%" + valor.toUpperCase() + "%"),
							cb.like(
							   cb.upper(t.get(Scheduling_.uploadedVersion).<UploadedVersion> get(UploadedVersion_.applicationId)
							   .<String> get(ApplicationId_.id)),
							    "%" + valor.toUpperCase() + "%"))
							
							
							);
				}
				break;
			case "app.desc":
				if (valor != null && !valor.isEmpty()) {
					predicate = cb.and(
							predicate,
							cb.like(
									cb.upper(t.get(Scheduling_.application)
											.<String> get(
													Application_.description)),
									"%" + valor.toUpperCase() + "%"));
				}
				break;
			case "scheduleDate":
				if (valor != null && !valor.isEmpty()) {
					try {
						// The value must parse with exactly this pattern. The time part is then
						// discarded, and the filter covers the whole calendar day in the JVM
						// default time zone: a value at 14:35 yields the range 00:00:00.000 to
						// 23:59:59.999 of that day, with both ends inclusive through between.
						Date baseDate = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss.SSS").parse(valor);
						Calendar c = GregorianCalendar.getInstance();
						c.setTime(baseDate);
						c.set(Calendar.MILLISECOND, 0);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.HOUR_OF_DAY, 0);
						Date minDate = c.getTime();
						c.set(Calendar.MILLISECOND, 999);
						c.set(Calendar.SECOND, 59);
						c.set(Calendar.MINUTE, 59);
						c.set(Calendar.HOUR_OF_DAY, 23);
						Date maxDate = c.getTime();
						predicate = cb.and(predicate, cb.between(
								t.get(Scheduling_.scheduleDate), minDate,
								maxDate));
					} catch (Exception e) {
						logger.error("", e);
						ApplicationException pe = new ApplicationException(
								"A requisição não pode ser processada.");
						throw pe;
					}
				}
				break;
			case "uploadedVersion.version":
				if (valor != null && !valor.isEmpty()) {
					predicate = cb.and(
							predicate,
							cb.like(
									cb.upper(t.get(Scheduling_.uploadedVersion)
											.<String> get(
													UploadedVersion_.versionStr)),
									"%" + valor.toUpperCase() + "%"));
				}
				break;
			case "status":
				if (valor != null && !valor.isEmpty()) {
					// The value must be an exact ScheduleStatus constant name. valueOf sits
					// outside any try, so an unknown name propagates as IllegalArgumentException
					// rather than ApplicationException.
					predicate = cb.and(
							predicate,
							cb.equal(t.get(Scheduling_.status),
									ScheduleStatus.valueOf(valor)));
				}
				break;
			default:
				break;
			}
		}
		return predicate;
	}
	
	
	/**
	 * Uses the same keys, value checks and conversions as filteredPredicates. Each condition is
	 * joined with OR onto the accumulated predicate, which starts from cb.disjunction(), or from
	 * cb.conjunction() when there is no filter entry, so no filter matches every row.
	 */
	private Predicate filteredPredicatesUnion(FilterParam filter,
			CriteriaBuilder cb, Root t) {
		Predicate predicate = filter.getFiltro().isEmpty() ? cb.conjunction() : cb.disjunction();
		// Kept so that the end of the method can tell, by reference comparison, whether any
		// condition was added.
		final Predicate inicial = predicate;

		for (Map.Entry<String, String> entry : filter.getFiltro().entrySet()) {
			String valor = entry.getValue();
			switch (entry.getKey()) {
			case "app.parent.desc":
				if (valor != null && !valor.isEmpty()) {
					predicate = cb.or(
							predicate,
							cb.like(
									cb.upper(t.get(Scheduling_.application)
											.<Application> get(
													Application_.parent).<String> get(
													Application_.description)),
									"%" + valor.toUpperCase() + "%"));
				}
				break;
			case "applicationDesc":
				if (valor != null && !valor.isEmpty()) {
					predicate = cb.or(
							predicate,
							
							cb.or(
									
							cb.like(
									cb.upper(t.get(Scheduling_.uploadedVersion).<UploadedVersion> get(UploadedVersion_.applicationId)
									.<String> get(ApplicationId_.vendor)),
									"%" + valor.toUpperCase() + "%"),
							cb.like(
							   cb.upper(t.get(Scheduling_.uploadedVersion).<UploadedVersion> get(UploadedVersion_.applicationId)
							   .<String> get(ApplicationId_.id)),
							    "%" + valor.toUpperCase() + "%"))
							
							
							);
				}
				break;
			case "app.desc":
				if (valor != null && !valor.isEmpty()) {
					predicate = cb.or(
							predicate,
							cb.like(
									cb.upper(t.get(Scheduling_.application)
											.<String> get(
													Application_.description)),
									"%" + valor.toUpperCase() + "%"));
				}
				break;
			case "scheduleDate":
				if (valor != null && !valor.isEmpty()) {
					try {
						Date baseDate = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss.SSS").parse(valor);
						Calendar c = GregorianCalendar.getInstance();
						c.setTime(baseDate);
						c.set(Calendar.MILLISECOND, 0);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.HOUR_OF_DAY, 0);
						Date minDate = c.getTime();
						c.set(Calendar.MILLISECOND, 999);
						c.set(Calendar.SECOND, 59);
						c.set(Calendar.MINUTE, 59);
						c.set(Calendar.HOUR_OF_DAY, 23);
						Date maxDate = c.getTime();
						predicate = cb.or(predicate, cb.between(
								t.get(Scheduling_.scheduleDate), minDate,
								maxDate));
					} catch (Exception e) {
						logger.error("", e);
						ApplicationException pe = new ApplicationException(
								"A requisição não pode ser processada.");
						throw pe;
					}
				}
				break;
			case "uploadedVersion.version":
				if (valor != null && !valor.isEmpty()) {
					predicate = cb.or(
							predicate,
							cb.like(
									cb.upper(t.get(Scheduling_.uploadedVersion)
											.<String> get(
													UploadedVersion_.versionStr)),
									"%" + valor.toUpperCase() + "%"));
				}
				break;
			case "status":
				if (valor != null && !valor.isEmpty()) {
					predicate = cb.or(
							predicate,
							cb.equal(t.get(Scheduling_.status),
									ScheduleStatus.valueOf(valor)));
				}
				break;
			default:
				break;
			}
		}
		// If every entry was unknown or empty, the predicate is still the starting disjunction,
		// which on its own would match nothing, so it is replaced by a conjunction that matches
		// every row.
		return predicate == inicial ? cb.conjunction() : predicate;
	}

	/**
	 * Turns the getOrdenacao map into sort orders, one for each recognised key with a non-empty
	 * value and two for applicationDesc. Only the exact lowercase "desc" sorts descending, and any
	 * other value sorts ascending. Sort priority follows the map's iteration order, and there is
	 * no status key, so a request to sort by status is ignored.
	 */
	private List<Order> ordering(FilterParam filter, CriteriaBuilder cb, Root t) {
		List<Order> order = new ArrayList<Order>();
		for (Map.Entry<String, String> entry : filter.getOrdenacao().entrySet()) {
			String valor = entry.getValue();
			switch (entry.getKey()) {
			case "app.parent.desc":
				if (valor != null && !valor.isEmpty()) {
					Path<String> campo = t.get(Scheduling_.application)
							.<Application> get(Application_.parent)
							.<String> get(Application_.description);
					Order o = "desc".equals(valor) ? cb.desc(campo) : cb
							.asc(campo);
					order.add(o);
				}
				break;
			case "applicationDesc":
				if (valor != null && !valor.isEmpty()) {
					
					// Sorts by vendor first and then by id, both in the same direction.
					Path<String> campo = t.get(Scheduling_.uploadedVersion)
							.<UploadedVersion> get(UploadedVersion_.applicationId)
							.<String> get(ApplicationId_.vendor);
					Order o = "desc".equals(valor) ? cb.desc(campo) : cb
							.asc(campo);
					order.add(o);
					
					campo = t.get(Scheduling_.uploadedVersion)
							.<UploadedVersion> get(UploadedVersion_.applicationId)
							.<String> get(ApplicationId_.id);
					o = "desc".equals(valor) ? cb.desc(campo) : cb
							.asc(campo);
					order.add(o);
				}
				break;
			case "app.desc":
				if (valor != null && !valor.isEmpty()) {
					Path<String> campo = t.get(Scheduling_.application)
							.<String> get(Application_.description);
					Order o = "desc".equals(valor) ? cb.desc(campo) : cb
							.asc(campo);
					order.add(o);
				}
				break;
			case "scheduleDate":
				if (valor != null && !valor.isEmpty()) {
					Path campo = t.get(Scheduling_.scheduleDate);
					Order o = "desc".equals(valor) ? cb.desc(campo) : cb
							.asc(campo);
					order.add(o);
				}
				break;
			case "uploadedVersion.version":
				if (valor != null && !valor.isEmpty()) {
					Path<String> campo = t.get(Scheduling_.uploadedVersion)
							.<String> get(UploadedVersion_.versionStr);
					Order o = "desc".equals(valor) ? cb.desc(campo) : cb
							.asc(campo);
					order.add(o);
				}
				break;
			default:
				break;
			}
		}
		// Without any usable sort key, the result falls back to uuid descending.
		if (order.isEmpty()) {
			order.add(cb.desc(t.get(Scheduling_.uuid)));
		}
		return order;
	}

	/**
	 * Looks up one schedule by uuid, optionally limited to the given statuses; a null list applies
	 * no status limit. Returns the first match, or null when there is none.
	 */
	public Scheduling search(final Long uuid, final List<ScheduleStatus> status) {
		List<IExpression<Scheduling>> atributos = new ArrayList<IExpression<Scheduling>>();
		atributos.add((cb, from) -> cb.equal(from.get(Scheduling_.uuid), uuid));

		if (status != null) {
			atributos.add((cb, from) -> from.get(Scheduling_.status).in(status));
		}
		List<Scheduling> search = super.search(atributos);
		return !search.isEmpty() ? search.get(0) : null;
	}

	/**
	 * Returns the first schedule of the application whose status is in the list, or in any status
	 * when the list is null, and returns null when nothing matches. No ordering is applied, so
	 * this code does not fix which of several matches is returned.
	 */
	public Scheduling searchByAppAndStatus(final Application app,
			final List<ScheduleStatus> status) {
		List<IExpression<Scheduling>> atributos = new ArrayList<IExpression<Scheduling>>();
		atributos.add((cb, from) -> cb.equal(from.get(Scheduling_.application),
				app));

		if (status != null) {
			atributos.add((cb, from) -> from.get(Scheduling_.status).in(status));
		}
		List<Scheduling> search = super.search(atributos);
		return !search.isEmpty() ? search.get(0) : null;
	}

	/**
	 * Applies case-insensitive equality on both the id and the vendor of the uploaded version's
	 * application id. applicationId, its id and its vendor must be non-null, because they are
	 * upper-cased in Java.
	 */
	public List<Scheduling> search(final ApplicationId applicationId) {

		List<IExpression<Scheduling>> atributos = new ArrayList<IExpression<Scheduling>>();
		atributos.add((cb, from) -> cb.equal(cb.upper(from.get(Scheduling_.uploadedVersion).get(UploadedVersion_.applicationId)
				.get(ApplicationId_.id)), applicationId.getId().toUpperCase()));
		atributos.add((cb, from) -> cb.equal(cb.upper(from.get(Scheduling_.uploadedVersion).get(UploadedVersion_.applicationId)
				.get(ApplicationId_.vendor)), applicationId.getVendor().toUpperCase()));

		return super.search(atributos);

	}

	/**
	 * Finds the application's SUCCESS schedule with the highest uploadedVersion.version, limited
	 * to one row. getSingleResult throws NoResultException when nothing matches, and that becomes
	 * a null return. Attributes are named by strings here, so renaming these entity fields is not
	 * caught at compile time.
	 */
	public Scheduling searchLastSuccessScheduling(final Application application) {
		Scheduling retorno = null;
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Scheduling> cq = cb.createQuery(Scheduling.class);
		Root<Scheduling> from = cq.from(Scheduling.class);
		Predicate predicate = cb.conjunction();
		predicate = cb.and(predicate,
				cb.equal(from.get("status"), ScheduleStatus.SUCCESS));
		predicate = cb.and(predicate,
				cb.equal(from.get("application"), application));
		cq.select(from).where(predicate)
				.orderBy(cb.desc(from.get("uploadedVersion").get("version")));
		try {
			retorno = em.createQuery(cq).setFirstResult(0).setMaxResults(1)
					.getSingleResult();
		} catch (NoResultException e) {
		}
		return retorno;
	}

	/**
	 * Lists the schedules for the given uploaded version and application whose status is not
	 * CANCELLED, ERROR or SUCCESS. In SQL, NOT IN on a null status is not true, so rows with a
	 * null status are left out as well.
	 */
	public List<Scheduling> searchNotFinishedScheduling(
			final Application application, final UploadedVersion uploadedVersion) {
		List<IExpression<Scheduling>> atributos = new ArrayList<IExpression<Scheduling>>();
		atributos.add((cb, from) -> cb.equal(from.get("uploadedVersion"),
				uploadedVersion));
		atributos.add((cb, from) -> cb.equal(from.get("application"),
				application));
		atributos
				.add((cb, from) -> cb.not(from
						.get("status")
						.in(new Object[] { ScheduleStatus.CANCELLED,
								ScheduleStatus.ERROR, ScheduleStatus.SUCCESS })));
		return super.search(atributos);
	}

	/**
	 * Works like the overload above without the application condition, so it covers every
	 * application that uses this uploaded version.
	 */
	public List<Scheduling> searchNotFinishedScheduling(
			final UploadedVersion uploadedVersion) {
		List<IExpression<Scheduling>> atributos = new ArrayList<IExpression<Scheduling>>();
		atributos.add((cb, from) -> cb.equal(from.get("uploadedVersion"),
				uploadedVersion));
		atributos
				.add((cb, from) -> cb.not(from
						.get("status")
						.in(new Object[] { ScheduleStatus.CANCELLED,
								ScheduleStatus.ERROR, ScheduleStatus.SUCCESS })));
		return super.search(atributos);
	}

	/**
	 * Accepts only asc or desc, in any letter case, and falls back to desc for anything else,
	 * including null. Only that checked word is concatenated into the JPQL string, so arbitrary
	 * input never reaches the query text.
	 */
	public List<Scheduling> searchOrderedByUUID(String order) {
		String ordering = order != null
				&& (order.toLowerCase().equals("desc") || order.toLowerCase()
						.equals("asc")) ? order : "desc";

		String jpql = "select sch from Scheduling sch  order by sch.uuid "
				+ ordering;
		TypedQuery<Scheduling> query = em.createQuery(jpql, Scheduling.class);
		return query.getResultList();
	}

	/**
	 * Counts schedules per status for one uploaded version, limited to applications joined through
	 * APPLICATION_APPLICATION_ID to the APPLICATION_ID row with the given uuid. Each row is
	 * {status, count}; statuses with no schedules produce no row, and the Java types of both
	 * columns depend on the JDBC driver.
	 */
	public List<Object[]> countingScheduling(Long supportedAppUUID, Long uploadedVersion) {
		String nativeQuery = "SELECT status as status, count(*)  as count FROM SCHEDULING where " +
							 "\tAPPLICATION_UUID in ( select app.uuid                                "  +
							 "from application app, APPLICATION_APPLICATION_ID AAI, APPLICATION_ID AI                               " +
							 "WHERE \t\t\t\t\t\t\t\t  ai.uuid = :supportedAppUUID\t\t\t\t\t\t\t\t " +
							 "AND app.uuid = aai.APPLICATION_UUID                               "  +
							 "AND aai.APPLICATION_ID_UUID = ai.uuid                              "  +
							 ") AND UPLOADEDVERSION_UUID = :uploadedVersion group by status ";

		Query query = em.createNativeQuery(nativeQuery);
		query.setParameter("supportedAppUUID", supportedAppUUID);
		query.setParameter("uploadedVersion", uploadedVersion);
		
		
		@SuppressWarnings("unchecked")
		List<Object[]> results = query.getResultList();
		
		return results;
	}

	/**
	 * Returns every schedule of the application in the given statuses, or in any status when the
	 * list is null. An empty result is returned as a new empty list.
	 */
	public List<Scheduling> searchByAppAndStatusList(Application app,
													 List<ScheduleStatus> status) {
	

	List<IExpression<Scheduling>> atributos = new ArrayList<IExpression<Scheduling>>();
		atributos.add((cb, from) -> cb.equal(from.get(Scheduling_.application),
				app));

		if (status != null) {
			atributos.add((cb, from) -> from.get(Scheduling_.status).in(status));
		}
		List<Scheduling> search = super.search(atributos);
		return !search.isEmpty() ? search : new ArrayList<Scheduling>(0);
	}
	
}
