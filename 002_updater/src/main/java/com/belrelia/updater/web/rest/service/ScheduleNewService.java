/*
 * Gives clients scheduling data: counts for a supported application and uploaded version, the NEW
 * schedulings for a posted address, and the package file of an uploaded version as a download.
 * Package files are returned with an attachment header, so clients save them under their stored
 * name.
 */
package com.belrelia.updater.web.rest.service;

import com.belrelia.updater.business.ApplicationBusiness;
import com.belrelia.updater.business.ApplicationIdBusiness;
import com.belrelia.updater.business.SchedulingBusiness;
import com.belrelia.updater.business.UploadedVersionBusiness;
import com.belrelia.updater.communication.messages.ScheduleStatus;
import com.belrelia.updater.domain.Scheduling;
import com.belrelia.updater.domain.Update;
import com.belrelia.updater.dto.requests.RequestNewPackagesDTO;
import com.belrelia.updater.dto.responses.ResponseNewPackagesDTO;
import com.belrelia.updater.dto.responses.SchedulingResponseDTO;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Path("/schNew")
public class ScheduleNewService
{

  //@formatter:off

  protected final static Logger logger = Logger.getLogger(ScheduleNewService.class);
	
  @Inject
  private SchedulingBusiness schedulingBusiness;
  
  @Inject
  private ApplicationIdBusiness applicationIdBusiness;
  
  @Inject
  private ApplicationBusiness applicationBusiness;
  
  @Inject
  private UploadedVersionBusiness uploadedVersionBusiness;
  
  /**
   * Each entry joins a class name and a label key with a comma.
   */
  private static final Object[] TIPOS_OPTIONS = { 
    Update.class.getName() + ",TIPO_AGENDAMENTO_ATUALIZAR",
  };

  
  /**
   * Each entry joins a status's string form and its enum name with a comma.
   */
  private static final Object[] STATUS_OPTIONS = { 
          ScheduleStatus.NEW + "," + ScheduleStatus.NEW.name(),
          ScheduleStatus.CANCELLED + "," + ScheduleStatus.CANCELLED.name(),
          ScheduleStatus.ERROR + "," + ScheduleStatus.ERROR.name(),
          ScheduleStatus.PROCESSING + "," + ScheduleStatus.PROCESSING.name(),
          ScheduleStatus.READY + "," + ScheduleStatus.READY.name(),
          ScheduleStatus.SUCCESS + "," + ScheduleStatus.SUCCESS.name(), };

  /**
   * Passes both path ids to countingScheduling unchanged and returns its result as JSON.
   */
  @GET
  @Path("/graph/data/{supId}/{uploadVersion}")
  @Produces(MediaType.APPLICATION_JSON)
  public Object getSchedulingGraphDataUse(@PathParam("supId") Long supportedAppUUID, @PathParam("uploadVersion") Long uploadedVersion ){
    return this.schedulingBusiness.countingScheduling(supportedAppUUID,uploadedVersion);
  }

  @POST
  @Path("/search/newPackages")
  @Produces(MediaType.APPLICATION_JSON)
  public Object getSchedulingByApp(RequestNewPackagesDTO dto)
  {
    // Only schedulings in status NEW for the posted address are fetched.
    List<Scheduling> lista = this.schedulingBusiness.searchByAppAddressList(dto.getAddress(), Arrays.asList( ScheduleStatus.NEW )  );
    // Sorts ascending by the int value of each uuid: uuids 7 and 3 compare as 7 - 3 = 4, so 3
    // comes first.
    Collections.sort(lista, new Comparator<Scheduling>()
    {
      public int compare( Scheduling o1, Scheduling o2 )
      {
        return o1.getUuid().intValue() - o2.getUuid().intValue();
      }
    } );

    List<SchedulingResponseDTO> listaFinal = lista.stream().map( x -> new SchedulingResponseDTO( x ) ).collect( Collectors.toList() );

    ResponseNewPackagesDTO response = new ResponseNewPackagesDTO();
    response.setSchedulings( listaFinal );
    // The response echoes the requested address next to the scheduling list.
    response.setAddress( dto.getAddress() );

    return response;
  }  
  
  @GET
  @Path("/search/newPackages/download/{uuid}")
  @Produces("application/octet-stream")
  public Response getFile(@PathParam("uuid") Long uploadadeId) {

      // The business layer resolves the uploaded-version id to a file. Its name is sent in
      // Content-Disposition, so the client saves the file as an attachment.
      File file = uploadedVersionBusiness.getPackage(uploadadeId);
      Response.ResponseBuilder response = Response.ok(file);
      response.header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
      
      return response.build();
  } 	

	//@formatter:on

}
