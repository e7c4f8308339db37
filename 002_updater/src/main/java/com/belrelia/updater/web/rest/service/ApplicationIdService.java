/*
 * Exposes application-id records as JSON over GET, either as raw entities or mapped to DTOs.
 */
package com.belrelia.updater.web.rest.service;

import com.belrelia.updater.business.ApplicationIdBusiness;
import com.belrelia.updater.domain.ApplicationId;
import com.belrelia.updater.dto.ApplicationIdDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/appID")
public class ApplicationIdService
{

  //@formatter:off
	@Inject
	private ApplicationIdBusiness applicationIdBusiness;

	/**
	 * Converts each entity with ApplicationIdDTO.fromEntity; a null or empty search result yields
	 * an empty list rather than null.
	 */
	@GET 
  @Path("/v2")	
	@Produces(MediaType.APPLICATION_JSON)
	public List<ApplicationIdDTO> getAll2(){
	  List<ApplicationId> lista = this.applicationIdBusiness.search();
    if (lista!= null && !lista.isEmpty()) {
      return lista.stream().map(x -> ApplicationIdDTO.fromEntity(x)).collect(Collectors.toList());
    } else {
      return new ArrayList<>(0);
    }
	}
	
	/**
	 * Returns the search result as is, so a null result is passed straight to the response.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<ApplicationId> getAll(){
		return this.applicationIdBusiness.search();
	}
	//@formatter:on
}
