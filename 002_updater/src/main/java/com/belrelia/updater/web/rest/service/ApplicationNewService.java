/*
 * Serves application listings as JSON: entities filtered by their active flag, all entities
 * ordered by uuid descending, or DTOs enriched with the application ids each application supports.
 */
package com.belrelia.updater.web.rest.service;

import com.belrelia.updater.business.ApplicationBusiness;
import com.belrelia.updater.domain.Application;
import com.belrelia.updater.domain.ApplicationId;
import com.belrelia.updater.dto.ApplicationDTO;
import com.belrelia.updater.dto.ApplicationIdDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/appNew")
public class ApplicationNewService
{

  //@formatter:off

  @Inject
  private ApplicationBusiness appBusiness;

  /**
   * Runs the root-application check each time the container creates this resource, before any of
   * its methods handle a request.
   */
  @PostConstruct
  public void init(){
    appBusiness.verifyRootApp();
  }
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<Application> getAll(@QueryParam("filtro") String filtro){
		// Only inactive and active select data, mapped to flags N and S. A missing filter becomes
		// all, which returns an empty list, like any other value.
		String filter = filtro != null ? filtro : "all";	
		if(filter.equals("inactive")){
			return this.appBusiness.searchOrderedByActive("desc","N");
		}
		else if(filter.equals("active")){
			return this.appBusiness.searchOrderedByActive("desc","S");
		}
		else{
			return new ArrayList<Application>(0);
		}
	}
	
  @GET
  @Path("/full")
  @Produces(MediaType.APPLICATION_JSON)
  public List<ApplicationDTO> getFull(){
    // Each DTO gets its supported application ids through one extra search per application, so
    // three applications mean three further queries.
    List<Application> lista = this.appBusiness.searchOrderedByUUID("desc");
    List<ApplicationDTO> listaRetorno = null;
    if (lista!= null && !lista.isEmpty()) {
      listaRetorno = lista.stream().map(x -> ApplicationDTO.fromEntity(x)).collect(Collectors.toList());
    }
    else{
      listaRetorno = new ArrayList<>(0);
    }
    if (listaRetorno!= null && !listaRetorno.isEmpty()) {
      for(ApplicationDTO app : listaRetorno){
        List<ApplicationId> appsSuportadas = this.appBusiness.searchSupportedApps(app.getUuid());
        List<ApplicationIdDTO> appsSuportadasRetorno = new ArrayList<>();
        if(appsSuportadas!= null && !appsSuportadas.isEmpty()){
          appsSuportadasRetorno = appsSuportadas.stream().map(x -> ApplicationIdDTO.fromEntity(x)).collect(Collectors.toList());
        }
        else{
          appsSuportadasRetorno = new ArrayList<>(0); 
        }
        app.setAplicacoesSuportadas(appsSuportadasRetorno);
      }
    }
    
    return listaRetorno;
  }

  /**
   * Same ordering as getFull, but returns entities without supported-application data.
   */
  @GET
  @Path("/all")
  @Produces(MediaType.APPLICATION_JSON)
  public List<Application> getV2All(){
    return this.appBusiness.searchOrderedByUUID("desc");
  }		

	//@formatter:off
}
