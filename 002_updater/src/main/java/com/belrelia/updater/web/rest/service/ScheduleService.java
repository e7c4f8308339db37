/*
 * Exposes scheduling records under the /sch REST path: lookup lists for screens, paged and
 * filtered searches, single fetches, saves, batch creation of update schedules, and state changes
 * such as cancel and complete. Each endpoint hands the real work to SchedulingBusiness.
 * ApplicationBusiness and UploadedVersionBusiness are used only when a batch is built from
 * application ids and an uploaded version id. Filter requests are translated here from DTO fields
 * into property-path keys before the business layer sees them. Badly formed requests surface as
 * ApplicationException, while the batch endpoint folds its errors into the returned report
 * instead.
 */
package com.belrelia.updater.web.rest.service;

import com.belrelia.updater.business.ApplicationBusiness;
import com.belrelia.updater.business.ApplicationIdBusiness;
import com.belrelia.updater.business.SchedulingBusiness;
import com.belrelia.updater.business.UploadedVersionBusiness;
import com.belrelia.updater.communication.messages.ScheduleStatus;
import com.belrelia.updater.domain.Application;
import com.belrelia.updater.domain.Scheduling;
import com.belrelia.updater.domain.Update;
import com.belrelia.updater.domain.UploadedVersion;
import com.belrelia.updater.domain.pagination.FilterParam;
import com.belrelia.updater.domain.pagination.SchedulingFilterResult;
import com.belrelia.updater.dto.FilterParamDTO;
import com.belrelia.updater.dto.FiltroDTO;
import com.belrelia.updater.dto.OrdenacaoDTO;
import com.belrelia.updater.dto.SchedulingBatchDTO;
import com.belrelia.updater.exception.ApplicationException;
import com.belrelia.updater.web.rest.service.report.GenericReport;
import com.belrelia.updater.web.rest.service.report.ResponseReport;
import com.belrelia.updater.web.rest.service.response.ResponseMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.logging.Logger;

@Path("/sch")
public class ScheduleService {

	protected static final org.jboss.logging.Logger logger = org.jboss.logging.Logger
			.getLogger(ScheduleService.class);

	@Inject
	private SchedulingBusiness schedulingBusiness;

	@Inject
	private ApplicationIdBusiness applicationIdBusiness;

	@Inject
	private ApplicationBusiness applicationBusiness;

	@Inject
	private UploadedVersionBusiness uploadedVersionBusiness;

	/**
	 * Single option pair for the type selector: the fully qualified Update class name, a comma,
	 * then a label key. It is returned as-is when carregar=TIPOS.
	 */
	private static final Object[] TIPOS_OPTIONS = { Update.class.getName() + ",TIPO_AGENDAMENTO_ATUALIZAR" };

	/**
	 * Each entry is the status's string form, a comma, and its enum constant name, so clients
	 * split on the comma to get value and label. Returned when carregar=STATUS.
	 */
	private static final Object[] STATUS_OPTIONS = { ScheduleStatus.NEW + "," + ScheduleStatus.NEW.name(),
			ScheduleStatus.CANCELLED + "," + ScheduleStatus.CANCELLED.name(),
			ScheduleStatus.ERROR + "," + ScheduleStatus.ERROR.name(),
			ScheduleStatus.PROCESSING + "," + ScheduleStatus.PROCESSING.name(),
			ScheduleStatus.READY + "," + ScheduleStatus.READY.name(),
			ScheduleStatus.SUCCESS + "," + ScheduleStatus.SUCCESS.name() 
	};

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Object getAll(@QueryParam("carregar") String carregamento) {
		// A missing carregar query parameter is rejected. Any present value goes to obterDados,
		// where an unknown value yields an empty array rather than an error.
		if (carregamento != null) {
			return obterDados(carregamento);
		} else {
			throw new ApplicationException("Requisição não pode ser processada.");
		}
	}

	@GET
	@Path("/pagination")
	@Produces({ MediaType.APPLICATION_JSON })
	public Object getPage(@QueryParam("pagination") FilterParam filter) {
		// The pagination query parameter is converted to FilterParam by the JAX-RS runtime. A
		// request without it is rejected; otherwise pesquisaPaginada chooses between filtered and
		// full search.
		if (filter != null) {
			return pesquisaPaginada(filter);
		} else {
			throw new ApplicationException("Requisição não pode ser processada.");
		}
	}

	@POST
	@Path("/filter")
	@Produces({ MediaType.APPLICATION_JSON })
	public Object getPage(FilterParamDTO dto) {
		// Filter and sort criteria share the same keys, each a property path on Scheduling, such
		// as app.parent.desc for the parent application's description. Only non-null, non-empty
		// DTO fields become entries.
		Map<String, String> ordenacao = new HashMap<String, String>();
		Map<String, String> filtro = new HashMap<String, String>();
		if (dto.getFiltro() != null) {
			FiltroDTO f = dto.getFiltro();
			// Example: appDescription "Caixa" and version "" give filtro =
			// {applicationDesc=Caixa}, because the blank version is dropped.
			if (f.getAppDescription() != null && !f.getAppDescription().isEmpty()) {
				filtro.put("applicationDesc", f.getAppDescription());
			}
			if (f.getAtualizador() != null && !f.getAtualizador().isEmpty()) {
				filtro.put("app.desc", f.getAtualizador());
			}
			if (f.getParent() != null && !f.getParent().isEmpty()) {
				filtro.put("app.parent.desc", f.getParent());
			}
			if (f.getScheduleDate() != null && !f.getScheduleDate().isEmpty()) {
				filtro.put("scheduleDate", f.getScheduleDate());
			}
			if (f.getStatus() != null && !f.getStatus().isEmpty()) {
				filtro.put("status", f.getStatus());
			}
			if (f.getVersion() != null && !f.getVersion().isEmpty()) {
				filtro.put("uploadedVersion.version", f.getVersion());
			}
		}
		if (dto.getOrdenacao() != null) {
			OrdenacaoDTO f = dto.getOrdenacao();
			// Sort entries are keyed exactly like the filter map, each holding whatever the client
			// sent for that column in OrdenacaoDTO.
			if (f.getAppDescription() != null && !f.getAppDescription().isEmpty()) {
				ordenacao.put("applicationDesc", f.getAppDescription());
			}
			if (f.getAtualizador() != null && !f.getAtualizador().isEmpty()) {
				ordenacao.put("app.desc", f.getAtualizador());
			}
			if (f.getParent() != null && !f.getParent().isEmpty()) {
				ordenacao.put("app.parent.desc", f.getParent());
			}
			if (f.getScheduleDate() != null && !f.getScheduleDate().isEmpty()) {
				ordenacao.put("scheduleDate", f.getScheduleDate());
			}
			if (f.getStatus() != null && !f.getStatus().isEmpty()) {
				ordenacao.put("status", f.getStatus());
			}
			if (f.getVersion() != null && !f.getVersion().isEmpty()) {
				ordenacao.put("uploadedVersion.version", f.getVersion());
			}
		}
		// Page number and page size come straight from the DTO, and both maps are passed even when
		// empty.
		FilterParam filter = new FilterParam(dto.getPagina(), dto.getTamanhoPagina(), ordenacao, filtro, true);
		if (filter != null) {
			// Without comFiltro, the page data and both maps are ignored and every scheduling is
			// returned ordered by UUID descending. With comFiltro, comUnion picks the union
			// variant of the filtered search.
			if (dto.isComFiltro()) {
				if (dto.isComUnion())
					return schedulingBusiness.filteredSearchUnion(filter);
				return schedulingBusiness.filteredSearch(filter);
			}
			return new SchedulingFilterResult(schedulingBusiness.searchOrderedByUUID("desc"));
		} else {
			throw new ApplicationException("Requisição não pode ser processada.");
		}
	}

	@GET
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Scheduling getById(@PathParam("id") Long id) {
		return schedulingBusiness.search(id);
	}

	private SchedulingFilterResult pesquisaPaginada(FilterParam filter) {
		// FilterParam.isValido decides the branch. An invalid filter returns the unfiltered full
		// list wrapped in a result object instead of failing.
		if (filter.isValido()) {
			return schedulingBusiness.filteredSearch(filter);
		} else {
			return new SchedulingFilterResult(schedulingBusiness.search());
		}
	}

	private Object[] obterDados(String carregamento) {
		Object[] retorno = null;
		// This switches on a String, and a null would throw here; getAll prevents that by checking
		// for null first.
		switch (carregamento) {
		case "TIPOS":
			retorno = TIPOS_OPTIONS;
			break;
		case "STATUS":
			retorno = STATUS_OPTIONS;
			break;
		default:
			retorno = new Object[] {};
			break;
		}
		return retorno;

	}

	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	public Response salvar(Scheduling scheduling) {
		// The body is saved as given, and the client gets the same fixed success report once
		// saveOrUpdate returns.
		schedulingBusiness.saveOrUpdate(scheduling);
		return ResponseMessage.OK.build(new ResponseReport("Agendamento salvo com sucesso."));
	}

	@POST
	@Path("/create")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response criarLote(SchedulingBatchDTO scheduling) {
		// The uploaded version is fetched once and shared by every schedule created in the loop.
		UploadedVersion uploaded = uploadedVersionBusiness.search(scheduling.getUploadedVersion());
		Application app = null;
		List<String> messages = new ArrayList<String>();
		try {
			// Each application id becomes its own Update schedule with the batch's date and
			// version. Each one is saved before the next id is read.
			for (Long appId : scheduling.getApplicationID()) {
				app = applicationBusiness.search(appId);
				Scheduling sch = new Update();
				sch.setApplication(app);
				sch.setScheduleDate(scheduling.getScheduleDate());
				sch.setUploadedVersion(uploaded);
				schedulingBusiness.saveOrUpdate(sch);
				messages.add("Agendamento para " + sch.getApplication().getDescription() + " salvo com sucesso.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			messages.add(e.getMessage());
		}
		return Response.status(Status.OK).entity(new GenericReport(messages)).build();
	}

	@POST
	@Path("/cancel/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response cancelar(@PathParam("id") Long id) {
		// Cancel and the two completion endpoints only delegate by id and echo it in the success
		// text. Any exception from the business call propagates.
		schedulingBusiness.cancel(id);
		return ResponseMessage.OK.build(new ResponseReport("Agendamento " + id + " cancelado com sucesso."));
	}
	
	@POST
	@Path("/complete/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response complete(@PathParam("id") Long id) {
		schedulingBusiness.completeWS(id);
		return ResponseMessage.OK.build(new ResponseReport("Agendamento " + id + " finalizado com sucesso."));
	}
	
	@POST
	@Path("/completeError/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response completeError(@PathParam("id") Long id) {
		schedulingBusiness.completeErrorWS(id);
		return ResponseMessage.OK.build(new ResponseReport("Agendamento " + id + " finalizado com sucesso."));
	}
}
