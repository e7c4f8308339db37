/*
 * Generic JPA data access for one entity type, injected with the db_updater persistence context.
 * The constructor resolves the entity class from the subclass's type arguments, and the queries
 * and finds use that class. Write methods run under @Transactional, log any exception and wrap it
 * in ApplicationException, so callers get the 500 JSON error.
 */
package com.belrelia.updater.persistence;

import com.belrelia.updater.domain.Pojo;
import com.belrelia.updater.exception.ApplicationException;
import com.belrelia.updater.persistence.criteria.predicates.IExpression;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAOGenerico<T extends Pojo, ID extends Serializable> {

	private static Logger logger = LoggerFactory.getLogger(DAOGenerico.class
			.getName());

	@PersistenceContext(unitName = "db_updater")
	protected EntityManager em;

	protected Class<T> persistentClass;

	/**
	 * Caches the class on the first call. The constructor triggers that call so search methods can
	 * read persistentClass directly.
	 */
	protected Class<T> getDelegateClass() {
		if (persistentClass == null) {
			persistentClass = getGenericTypeArgument(getClass(), 0);
		}
		return persistentClass;
	}

	@SuppressWarnings("unchecked")
	private Class<T> getGenericTypeArgument(Class<?> clazz, int idx) {
		Type type = clazz.getGenericSuperclass();
		ParameterizedType paramType;
		if (type instanceof ParameterizedType)
			paramType = (ParameterizedType) type;
		else
			paramType = (ParameterizedType) ((Class<?>) type)
					.getGenericSuperclass();
		return (Class<T>) paramType.getActualTypeArguments()[idx];
	}

	public DAOGenerico() {
		this.getDelegateClass();
	}

	@Transactional
	public T persist(final T object) {
		try {
			// Merging first yields the managed copy, which is what persist receives and what is
			// returned. Callers must use the returned object, not the argument.
			Object mergeResult = em.merge(object);
			em.persist(mergeResult);
			return (T) mergeResult;
		} catch (Exception e) {
			logger.error("Erro persistindo objeto!", e);
			throw new ApplicationException(e);
		}
	}

	@Transactional
	public T merge(final T object) {
		try {
			Object mergeResult = em.merge(object);
			return (T) mergeResult;
		} catch (Exception e) {
			logger.error("Erro persistindo objeto!", e);
			throw new ApplicationException(e);
		}
	}

	public T search(final ID key) {
		return em.find(persistentClass, key);
	}

	public T search(final String keyAsString) {
		// Non-numeric text throws NumberFormatException before the query runs.
		return em.find(persistentClass, Long.parseLong(keyAsString));
	}

	public List<T> search() {
		CriteriaBuilder cb = em.getCriteriaBuilder();

		CriteriaQuery<T> cq = cb.createQuery(persistentClass);

		Root<T> from = cq.from(persistentClass);

		return em.createQuery(cq.select(from)).getResultList();
	}

	public List<T> search(final List<IExpression<T>> atributos) {
		CriteriaBuilder cb = em.getCriteriaBuilder();

		CriteriaQuery<T> cq = cb.createQuery(persistentClass);

		Root<T> from = cq.from(persistentClass);
		// conjunction() is always true, so an empty list returns every row.
		Predicate predicate = cb.conjunction();

		for (IExpression<T> iExpression : atributos) {
			predicate = cb.and(predicate, iExpression.expression(cb, from));
		}

		cq.select(from).where(predicate);

		return em.createQuery(cq).getResultList();
	}

	@Transactional
	public void remove(final T object) {
		try {
			em.remove(object);
		} catch (Exception e) {
			logger.error("Erro removendo objeto!", e);
			throw new ApplicationException(e);
		}
	}

	@Transactional
	public void mergeAndremove(final T object) {
		try {
			// Merging gives a managed instance, since remove rejects detached ones.
			T entityToBeRemoved = em.merge(object);
			em.remove(entityToBeRemoved);
		} catch (Exception e) {
			logger.error("Erro removendo objeto!", e);
			throw new ApplicationException(e);
		}
	}

	public T findById(ID key) {
		return em.find(persistentClass, key);
	}

	public T findReferenceOnly(ID key) {
		// Returns a possibly uninitialized proxy. A missing row shows up as
		// EntityNotFoundException on first access, not as null.
		return em.getReference(persistentClass, key);
	}

}
