/*
 * Serves applications as JSON and lets clients save or inactivate one. Read endpoints return
 * entities, DTOs, the supported application ids of one application, the applications tied to an
 * id, or those applications arranged as a tree. The tree path runs from getCampo to getArvore,
 * which loads applications by id, maps them to DTOs, links each to its parent via
 * getHierarchicalList and wraps the first root in a TreeNodeItemDTO. The business layer verifies
 * the root application whenever an instance is created.
 */
package com.belrelia.updater.web.rest.service;

import com.belrelia.updater.business.ApplicationBusiness;
import com.belrelia.updater.domain.Application;
import com.belrelia.updater.domain.ApplicationId;
import com.belrelia.updater.dto.ApplicationDTO;
import com.belrelia.updater.dto.TreeNodeItemDTO;
import com.belrelia.updater.web.rest.service.report.ResponseReport;
import com.belrelia.updater.web.rest.service.response.ResponseMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/app")
public class ApplicationService
{

  //@formatter:off
	@Inject
	private ApplicationBusiness appBusiness;

	@PostConstruct
	public void init(){
		appBusiness.verifyRootApp();
	}
	
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<Application> getAll(){
    return this.appBusiness.searchOrderedByUUID("desc");
  }
  
  /**
   * Carries no HTTP annotation, so it is reached through getCampo with DADOS_ARVORE.
   */
  public TreeNodeItemDTO getArvore(@PathParam("id") Long uuid){
    List<Application> lista = getApplicationsByAppId(uuid);
    return getTree(lista);
  }  
	

  @GET 
  @Path("/v2")	
  @Produces(MediaType.APPLICATION_JSON)
  public List<ApplicationDTO> getAllV2(){
    List<Application> lista = this.appBusiness.search();
    if (lista!= null && !lista.isEmpty()) {
      return lista.stream().map(x -> ApplicationDTO.fromEntity(x)).collect(Collectors.toList());
    } else {
      return new ArrayList<>(0);
    }
  }

  @GET
  @Path("/v2/all")
  @Produces(MediaType.APPLICATION_JSON)
  public List<Application> getV2All(){
    return this.appBusiness.searchOrderedByUUID("desc");
  }  
  
  @GET
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  public Application getById(@PathParam("id") Long uuid){
    return this.appBusiness.search(uuid);
  }
  
  /**
   * Field names are matched exactly. An unknown name returns an empty list, while DADOS_ARVORE
   * returns a tree node instead of a list. Under JAX-RS matching, the literal path v2/all wins
   * over this template.
   */
  @GET
  @Path("{id}/{campo}")
  @Produces(MediaType.APPLICATION_JSON)
  public Object getCampo(@PathParam("id") Long uuid, @PathParam("campo") String campo){
    List<Object> retorno = new ArrayList<>();
    if("APLICACOES_SUPORTADAS".equals(campo)){
      retorno.addAll(getApplicacoesSuportadas(uuid));
    }
    else if("DADOS_REDE".equals(campo)){
      retorno.addAll(getApplicationsByAppId(uuid));
    }
    else if("DADOS_ARVORE".equals(campo)){
      return getArvore(uuid);
    }
    
    return retorno;
  }

  /**
   * Rebuilds the hierarchy from parent links. The first loop keys every DTO and all its ancestors
   * by uuid. The second loop adds each entry to its parent's children list, and entries with no
   * parent are returned as roots. For input [C], where C's parent is B and B's parent is A, the
   * map holds A, B and C; C joins B's children, B joins A's, and the result is [A]. A later DTO
   * with the same uuid replaces the earlier one in the map.
   */
  public List<ApplicationDTO> getHierarchicalList(List<ApplicationDTO> lista){
    Map<Long, ApplicationDTO> hm = new HashMap<>();
    for(ApplicationDTO app : lista){
      hm.put(app.getUuid(), app);
      ApplicationDTO parent = app.getParent();
      while(parent != null){
        hm.put(parent.getUuid(), parent);
        parent = parent.getParent();
      }
    }
    
    List<ApplicationDTO> listaCompleta = hm.values().stream().collect(Collectors.toList());
    
    for(ApplicationDTO app : listaCompleta){
      if(hm.containsKey(app.getUuid())){
        ApplicationDTO dtoChild = hm.get(app.getUuid());
      }
      else{
        hm.put(app.getUuid(), app);
      }
      if(app.getParent() != null){
        ApplicationDTO mmdParent;
        if(hm.containsKey(app.getParent().getUuid()))
          mmdParent = hm.get(app.getParent().getUuid());
        else {
          mmdParent = app.getParent();
          hm.put(app.getParent().getUuid(), app.getParent());
        }
        mmdParent.getChildren().add(app);
      }
    }
    
    // Root order follows HashMap iteration, not input order.
    List<ApplicationDTO> DX = new ArrayList<>();
    for(ApplicationDTO mmd : hm.values()){
      if(mmd.getParent() == null){
        DX.add(mmd);
      }
    }
    
    return DX;
  }

  
  public TreeNodeItemDTO getTree(List<Application> lista){
    ApplicationDTO root = new ApplicationDTO();
    List<ApplicationDTO> listDto = new ArrayList<>();

    if (lista!= null && !lista.isEmpty()) {
      listDto = lista.stream().map(x -> ApplicationDTO.fromEntity(x)).collect(Collectors.toList());
      // When several roots exist, only the first in that map order becomes the tree.
      return TreeNodeItemDTO.fromApplicationDTO(getHierarchicalList(listDto).get(0));
    } else {
      // A null or empty input gives a tree built from a blank DTO.
      return TreeNodeItemDTO.fromApplicationDTO(root);
    }
    
  }  
  
  /**
   * Maps uuid to DTO; for repeated uuids the later entry wins.
   */
  private HashMap<Long, ApplicationDTO> getIdMapping(List<ApplicationDTO> lista){
    HashMap<Long, ApplicationDTO> idMapping = new HashMap<>();
    int length = lista.size();
    for(int i=0;i<length;i++){
      idMapping.put(lista.get(i).getUuid(), lista.get(i));
    }
    
    return idMapping;
  }
  
  private List<ApplicationId> getApplicacoesSuportadas(Long uuid){
    return this.appBusiness.searchSupportedApps(uuid);
  }
  
  private List<Application> getApplicationsByAppId(Long uuid){
    return this.appBusiness.searchByApplicationId(uuid);
  }
  
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public Response persistir(Application application){
    this.appBusiness.persist(application);
    return ResponseMessage.OK.build(new ResponseReport("Atualizador salvo."));
  }
  
	@POST
	@Path("/inativar/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response inativarApplication(@PathParam("id") Long uuid){
	  this.appBusiness.inativarApplication(uuid);
		return ResponseMessage.OK.build(new ResponseReport("Atualizador inativado com sucesso."));
	}  	
  
	/**
	 * Works like the two-segment getCampo but filters network data by the activated value.
	 * DADOS_ARVORE is not handled here and yields an empty list.
	 */
	@GET
	@Path("{id}/{campo}/{activated}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Object> getCampo(@PathParam("id") Long uuid, @PathParam("campo") String campo, @PathParam("activated") String activated){
		List<Object> retorno = new ArrayList<>();
		if("APLICACOES_SUPORTADAS".equals(campo)){
			retorno.addAll(getApplicacoesSuportadas(uuid));
		}
		else if("DADOS_REDE".equals(campo)){
			retorno.addAll(getApplicationsByAppIdByActivationStatus(uuid, activated));
		}
		return retorno;
	}	

  private List<Application> getApplicationsByAppIdByActivationStatus(Long uuid,
          String activated)
  {
    return this.appBusiness.searchByApplicationIdByActivationStatus(uuid,activated);
  }	  
}
//@formatter:on
