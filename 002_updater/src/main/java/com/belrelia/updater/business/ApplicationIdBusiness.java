/*
 * Gives ApplicationId records the inherited CRUD operations over the injected DAO, with a
 * by-example lookup and a full listing that is never null.
 */
package com.belrelia.updater.business;

import com.belrelia.updater.domain.ApplicationId;
import com.belrelia.updater.persistence.ApplicationIdDAO;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Classe para efetuar operações de persistência no {@link com.belrelia.updater.domain.ApplicationId}.
 *
 *
 */
public class ApplicationIdBusiness extends UpdaterDelegateCrud<ApplicationId, Long, ApplicationIdDAO> {

	@Inject
	private ApplicationIdDAO dao;

	@Override
	public ApplicationId search(ApplicationId applicationId){
		// Passes the whole object to the DAO instead of looking it up by uuid as the inherited
		// version does.
		return this.dao.search(applicationId);
	}

	@Override
	protected ApplicationIdDAO getDelegate() {
		return this.dao;
	}

	@Override
	public List<ApplicationId> search() {
		List<ApplicationId> listagem = super.search();
		if (listagem != null) {
			return listagem;
		}
		return new ArrayList<>(0);
	}

}
