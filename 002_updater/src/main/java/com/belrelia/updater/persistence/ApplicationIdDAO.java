/*
 * Looks up one ApplicationId by id and vendor, ignoring case on both. It passes two predicate
 * lambdas to DAOGenerico.search, which ANDs them.
 */
package com.belrelia.updater.persistence;

import com.belrelia.updater.domain.ApplicationId;
import com.belrelia.updater.domain.ApplicationId_;
import com.belrelia.updater.persistence.criteria.predicates.IExpression;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Root;

public class ApplicationIdDAO extends DAOGenerico<ApplicationId, Long> {

	public ApplicationIdDAO() {
	}

	public ApplicationId search(ApplicationId applicationId) {

		List<IExpression<ApplicationId>> atributos = new ArrayList<IExpression<ApplicationId>>();

		// Both sides are upper-cased, so id "app" matches a stored "APP". A null id or vendor
		// throws NullPointerException when the lambda runs inside the search.
		IExpression<ApplicationId> exp1 = (CriteriaBuilder cb, Root<ApplicationId> from) -> cb
				.equal(cb.upper(from.get(ApplicationId_.id)), applicationId.getId().toUpperCase());
		atributos.add(exp1);
		
		IExpression<ApplicationId> exp2 = (CriteriaBuilder cb, Root<ApplicationId> from) -> cb
				.equal(cb.upper(from.get(ApplicationId_.vendor)), applicationId.getVendor().toUpperCase());
		atributos.add(exp2);
		
		List<ApplicationId> lista = super.search(atributos);

		// With several matches only the first, in query order, is returned; with none the result
		// is null.
		return !lista.isEmpty() ? lista.get(0) : null;
	}

}
