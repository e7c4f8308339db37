/*
 * Queries Application entities through the EntityManager inherited from DAOGenerico. Criteria
 * queries handle parent and supported-application lookups, and JPQL strings handle text, ordering
 * and address searches. Optional activation filters are added only for non-empty arguments, and
 * unrecognised order arguments fall back to descending.
 */
package com.belrelia.updater.persistence;

import com.belrelia.updater.domain.Application;
import com.belrelia.updater.domain.ApplicationId;
import com.belrelia.updater.domain.Application_;

import java.io.Serializable;
import java.util.List;

import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationDAO extends DAOGenerico<Application, Long> implements Serializable{

	protected static final Logger logger = LoggerFactory
			.getLogger(ApplicationDAO.class);

	private static final long serialVersionUID = -2257549703828176224L;
	
    /**
     * The inner join on parent means applications without a parent are never returned; parentKey
     * is compared with the parent's uuid.
     */
    public List<Application> findByParent(Long parentKey) {

        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Application> cq = cb.createQuery(Application.class);

        Root<Application> application = cq.from(Application.class);
        Join<Application, Application> parent = application.join(Application_.parent);
        cq.where(cb.equal(parent.get(Application_.uuid), parentKey));

        return em.createQuery(cq).getResultList();
    }
    
    public List<Application> findByParentByActivationStatus(Long parentKey, String activated) {

        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Application> cq = cb.createQuery(Application.class);

        Root<Application> application = cq.from(Application.class);
        Join<Application, Application> parent = application.join(Application_.parent);
        Predicate predicate = cb.equal(parent.get(Application_.uuid), parentKey);
        // A null or empty activated adds no activation filter, so the result equals findByParent.
        if (activated!=null && !activated.isEmpty()){
        predicate = cb.and(predicate, cb.equal(
				application.get(Application_.activated), activated));}
        cq.where(predicate);

        return em.createQuery(cq).getResultList();
    }

	
	/**
	 * Selects the aplicacoesSuportadas collection path for the application with the given uuid.
	 * The result list is returned raw, so its element types are not checked at compile time.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<ApplicationId> searchSupportedApps(Long uuid) {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<ApplicationId[]> cq = cb
				.createQuery(ApplicationId[].class);
		Root<Application> from = cq.from(Application.class);

		Predicate predicate = cb.equal(from.get(Application_.uuid), uuid);


		Expression<List<ApplicationId>> pathAplicacoesSuportadas = from
				.get(Application_.aplicacoesSuportadas);

		cq.multiselect(pathAplicacoesSuportadas).where(predicate);
		List result = em
				.createQuery(cq).getResultList();

		return result;
	}
	
	
	@SuppressWarnings("unchecked")
	public List<Application> searchByApplicationId(Long uuid){
		// This transient ApplicationId carries only the uuid. It is the value tested for
		// membership in each application's aplicacoesSuportadas collection.
		ApplicationId appId = new ApplicationId();
		appId.setUuid(uuid);
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Application> cq = cb.createQuery(Application.class);
		Root<Application> from = cq.from(Application.class);
		Predicate containsFavoritedProduct = cb.isMember(appId, from.get(Application_.aplicacoesSuportadas));
		cq.where(containsFavoritedProduct);
		return em.createQuery(cq).getResultList();
	}
	
	public List<Application> searchByApplicationIdAndDescription(Long uuid, String description){
		ApplicationId appId = new ApplicationId();
		appId.setUuid(uuid);
		// The fetch join loads the collection with each application, while the second join filters
		// on it. distinct drops the duplicate rows a collection join produces.
		String jpql = "select distinct app from Application app "+
    		             " join fetch  app.aplicacoesSuportadas "+
    		             " join app.aplicacoesSuportadas as appId "+
    		             " where appId.uuid = :id "+
    		             " and lower(app.description) like :description ";
		TypedQuery<Application> query = em.createQuery(jpql,Application.class);
		query.setParameter("id", uuid);
		// Matches a substring ignoring case: description "Web" binds "%web%". A null description
		// throws NullPointerException.
		query.setParameter("description","%"+description.toLowerCase()+"%");
		return query.getResultList();
	}
	
	public List<Application> searchOrderedByUUID(String order){
		
		// Null, or any value other than asc or desc in any case, becomes "desc". Accepted values
		// are used as given, so "ASC" stays "ASC" and "up" becomes "desc".
		String ordering = (order == null || (!order.toLowerCase().equals("asc") && !order.toLowerCase().equals("desc")))?"desc":order;
		
        String jpql = "select app from Application app "+
           	             " order by app.uuid "+ordering;
        TypedQuery<Application> query = em.createQuery(jpql,Application.class);
        return query.getResultList();
	}
	
	
	@SuppressWarnings("unchecked")
	public List<Application> searchByApplicationIdByActivationStatus(Long uuid, String activated){
		ApplicationId sch = new ApplicationId();
		sch.setUuid(uuid);
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Application> cq = cb.createQuery(Application.class);
		Root<Application> from = cq.from(Application.class);
		Predicate containsFavoritedProduct = cb.isMember(sch, from.get(Application_.aplicacoesSuportadas));
		// Same isMember test as searchByApplicationId, with the activation filter added only for a
		// non-empty activated.
		if (activated!=null && !activated.isEmpty())
			containsFavoritedProduct = cb.and(containsFavoritedProduct, cb.equal(from.get(Application_.activated), activated));
		cq.where(containsFavoritedProduct);
		return em.createQuery(cq).getResultList();
		
	}
	
	public List<Application> searchOrderedByActive(String order, String active){
		
		// Same order fallback as searchOrderedByUUID; active is bound as a parameter and compared
		// for equality.
		String ordering = (order == null || (!order.toLowerCase().equals("asc") && !order.toLowerCase().equals("desc")))?"desc":order;
		
		String jpql = "select app from Application app "+
	 		             " where app.activated = :active "+
	 		             " order by app.uuid "+ordering;
        TypedQuery<Application> query = em.createQuery(jpql,Application.class);
        query.setParameter("active", active);
        return query.getResultList();
	}
	
	public List<Application> searchByAddress(String address){
        String jpql = "select app from Application app "+
           	             " where lower(app.address) like :address "+
           	             " and app.port <> 7801 ";
        TypedQuery<Application> query = em.createQuery(jpql,Application.class);
        // Matches anywhere in the address ignoring case; a null address throws
        // NullPointerException.
        query.setParameter("address", "%"+address.toLowerCase()+"%");
        return query.getResultList();
	}
	

}
