package com.belrelia.updater.business;

import com.belrelia.updater.domain.Pojo;
import com.belrelia.updater.persistence.DAOGenerico;

import java.io.Serializable;
import java.util.List;

import javax.transaction.Transactional;

/**
 * Delegação de regras de CRUD do Updater para o DAO.
 *
 *
 * @param <T> Tipo de pojo a ser persistido.
 * @param <ID> Tipo de Id do pojo.
 * @param <D> Tipo de DAO.
 *
 *
 */
@Transactional(Transactional.TxType.SUPPORTS)
public abstract class UpdaterDelegateCrud<T extends Pojo, ID extends Serializable, D extends DAOGenerico<T, ID>> {

	/**
	 * Delega para o {@link #getDelegate()}.
	 */
	public T persist(T object) {
		return getDelegate().persist(object);
	}

	/**
	 * Delega o valor para o {@link #getDelegate()}.
	 */
	public T merge(T object) {
		return getDelegate().merge(object);
	}

	/**
	 * Delega para o {@link #getDelegate()}.
	 */
	public T search(T a) {
		// Looks up the stored entity by the argument's uuid. The stored state is returned, not the
		// argument.
		return getDelegate().search((ID) a.getUuid());
	}

	/**
	 * Delega para o {@link #getDelegate()}.
	 */
	public T search(ID key) {
		return getDelegate().search(key);
	}

	/**
	 * Delega para o {@link #getDelegate()}.
	 */
	public List<T> search() {
		return getDelegate().search();
	}

	/**
	 * Delega para o {@link #getDelegate()}.
	 */
	public void remove(T object) {
		D dao = getDelegate();
		T persistedObject = dao.findReferenceOnly((ID) object.getUuid());
		// The entity is fetched as a reference by id first, and that reference is what gets
		// removed.
		dao.mergeAndremove(persistedObject);
	}

	/**
	 * Delega o valor para o {@link #getDelegate()}.
	 */
	public void remove(ID id) {
		D dao = getDelegate();
		T persistedObject = dao.findReferenceOnly(id);
		dao.mergeAndremove(persistedObject);
	}

	/**
	 * Subclasses supply the DAO that every operation here delegates to.
	 */
	protected abstract D getDelegate();

}
