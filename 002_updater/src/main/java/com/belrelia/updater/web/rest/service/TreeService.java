/*
 * Serves the application hierarchy under /tree: plain lookups of applications, plus endpoints that
 * load the applications related to an id and rebuild them into a parent/child tree. Entities are
 * converted to ApplicationDTO, and getHierarchicalList links each DTO into its parent's children
 * list through a uuid-keyed map. getTree then turns the first root found into a TreeNodeItemDTO.
 * The POST variant of /list/{id} adds a description filter and otherwise follows the same path.
 */
package com.belrelia.updater.web.rest.service;

import com.belrelia.updater.business.ApplicationBusiness;
import com.belrelia.updater.domain.Application;
import com.belrelia.updater.dto.ApplicationDTO;
import com.belrelia.updater.dto.TreeDescriptionFilterDTO;
import com.belrelia.updater.dto.TreeNodeItemDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/tree")
public class TreeService {

	@Inject
	private ApplicationBusiness appBusiness;

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public List<Application> getAll() {
		return appBusiness.search();
	}

	@GET
	@Path("/list/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public TreeNodeItemDTO getCampo(@PathParam("id") Long uuid) {
		return getArvore(uuid);
	}
	
	@POST
	@Path("/list/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public TreeNodeItemDTO getCampo(@PathParam("id") Long uuid, TreeDescriptionFilterDTO filter) {
		// A missing body, a null description or an empty description all fall back to the
		// unfiltered tree, so a POST with no filter behaves like the GET.
		if (filter == null || filter.getDescription() == null || filter.getDescription().isEmpty()) 
			return getArvore(uuid);
		return getArvoreDescriptionFilter(uuid, filter.getDescription());
	}
	
	public TreeNodeItemDTO getArvore(Long uuid) {
		List<Application> lista = getApplicationsByAppId(uuid);
		return getTree(lista);
	}
	
	public TreeNodeItemDTO getArvoreDescriptionFilter(Long uuid, String description) {
		List<Application> lista = getApplicationsByAppIdAndDescription(uuid, description);
		return getTree(lista);
	}

	@GET
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Application getById(@PathParam("id") Long uuid) {
		return appBusiness.search(uuid);
	}

	public List<ApplicationDTO> getHierarchicalList(List<ApplicationDTO> lista) {
		// Keyed by uuid, so an application met twice, such as a shared ancestor, keeps one entry;
		// the instance put last wins.
		Map<Long, ApplicationDTO> hm = new HashMap<Long, ApplicationDTO>();
    	
		// collect every application together with all of its ancestors
    	for (ApplicationDTO app : lista) {
			hm.put(app.getUuid(), app);
			ApplicationDTO parent = app.getParent();
			while (parent != null) {
				hm.put(parent.getUuid(), parent);
				parent = parent.getParent();
			}
		}
    	// Snapshot of the collected nodes, which the next loop wires to their parents.
    	List<ApplicationDTO> listaCompleta = hm.values().stream().collect(Collectors.toList());

    	for (ApplicationDTO app : listaCompleta) {
            if( hm.containsKey( app.getUuid()) ) {
            	ApplicationDTO dtoChild = hm.get( app.getUuid());
            } else {
                hm.put(app.getUuid(), app);
            }
            if(app.getParent() != null) {
                ApplicationDTO mmdParent;
            	// The parent is taken from the map by uuid, so children attach to the single
            	// stored instance of that parent even when app.getParent() is a different object
            	// with the same uuid.
            	if( hm.containsKey( app.getParent().getUuid()) ) {
                	mmdParent = hm.get( app.getParent().getUuid());
                } else {
                	mmdParent = app.getParent();
                    hm.put(app.getParent().getUuid(), app.getParent());
                }
                mmdParent.getChildren().add(app);
            }
        }
		List<ApplicationDTO> DX = new ArrayList<ApplicationDTO>();
		// Roots are the nodes with no parent. Example: input [C], where C's parent is B and B's
		// parent is A, gives the map {A,B,C}. C goes into B's children and B into A's, so the
		// result is [A].
		for (ApplicationDTO mmd : hm.values() ) {
            if(mmd.getParent() == null)
			DX.add(mmd);
		}
		return DX;
	}

	/**
	 * Null or empty input yields a tree built from a blank ApplicationDTO. Otherwise only the
	 * first root returned by getHierarchicalList is used, and roots come out in HashMap iteration
	 * order.
	 */
	public TreeNodeItemDTO getTree(List<Application> lista) {
		ApplicationDTO root = new ApplicationDTO();
		List<ApplicationDTO> listDto = new ArrayList<ApplicationDTO>();
		if (lista != null && !lista.isEmpty()) {
			listDto = lista.stream().map(x -> ApplicationDTO.fromEntity(x)).collect(Collectors.toList());
			return TreeNodeItemDTO.fromApplicationDTO(getHierarchicalList(listDto).get(0));
		}
		return TreeNodeItemDTO.fromApplicationDTO(root);
	}

	private HashMap<Long, ApplicationDTO> getIdMapping(List<ApplicationDTO> lista) {
		HashMap<Long, ApplicationDTO> idMapping = new HashMap<Long, ApplicationDTO>();
		for (int i = 0, length = lista.size(); i < length; i++) {
			idMapping.put(lista.get(i).getUuid(), lista.get(i));
		}
		return idMapping;
	}

	private List<Application> getApplicationsByAppId(Long uuid) {
		return appBusiness.searchByApplicationId(uuid);
	}
	
	private List<Application> getApplicationsByAppIdAndDescription(Long uuid, String description) {
		return appBusiness.searchByApplicationIdAndDescription(uuid, description);
	}

}
