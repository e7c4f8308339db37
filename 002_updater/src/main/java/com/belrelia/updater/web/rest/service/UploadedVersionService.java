/*
 * Handles uploaded version packages under /srv: listing them, listing those for one application,
 * receiving a new package as multipart form data, and logical removal. An upload takes the first
 * part of the file field and derives a bare file name from its Content-Disposition header through
 * getFileName and baseName. It then streams the body to UploadedVersionBusiness.writePackage.
 * Upload errors are logged at debug level and rethrown as ApplicationException, while removal
 * errors become a 500 response.
 */
package com.belrelia.updater.web.rest.service;

import com.belrelia.updater.business.UploadedVersionBusiness;
import com.belrelia.updater.domain.UploadedVersion;
import com.belrelia.updater.exception.ApplicationException;
import com.belrelia.updater.install.InvalidPackageException;
import com.belrelia.updater.web.rest.service.report.ResponseReport;
import com.belrelia.updater.web.rest.service.response.ResponseMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Path("/srv")
public class UploadedVersionService {

	protected static final Logger LOGGER = Logger.getLogger(UploadedVersionService.class);
	
	@Inject
	private UploadedVersionBusiness uploadedVersionBusiness;

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public List<UploadedVersion> getAll() {
		return uploadedVersionBusiness.search();
	}

	@GET
	@Path("/versoes/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public List<UploadedVersion> get(@PathParam("id") Long appId) {
		return uploadedVersionBusiness.searchByApplicationId(appId);
	}

	@POST
	@Path("/upload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadFile(MultipartFormDataInput input) {
		String fileName = "";

		Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
		List<InputPart> inputParts = uploadForm.get("file");

		// Only the first part sent under the form field named file is used; any further parts are
		// ignored.
		InputPart inputPart = inputParts.get(0);
		boolean success;
		try {
			MultivaluedMap<String, String> header = inputPart.getHeaders();
			/**
			 * find the filename, else use "unknown"
			 */
			fileName = getFileName(header);
			/**
			 * find the input stream for the input part
			 */
			InputStream in = inputPart.getBody(InputStream.class, null);
			
			// A false result means the business layer declined the package. The client is told the
			// version was already sent, with a 400 status.
			success = uploadedVersionBusiness.writePackage(in, fileName);
			if (success)
				return ResponseMessage.OK.build(new ResponseReport(("Pacote enviado com sucesso")));
			else
				return ResponseMessage.BAD_REQUEST.build(new ResponseReport(("Esta versão já foi enviada anteriormente. Favor verificar os Pacotes disponíveis.")));
		} catch (IOException e) {
			LOGGER.debug("Erro ao salvar arquivo temporario", e);
			throw new ApplicationException("Requisição não pode ser processada.");

		} catch (InvalidPackageException e) {
			// InvalidPackageException gets its own message appended so the client sees why the
			// package was rejected. IOException and every other exception get the generic message.
			LOGGER.debug("Erro ao salvar arquivo", e);
			throw new ApplicationException("Arquivo inválido. " + e.getMessage());

		} catch (Exception e) {
			LOGGER.debug("Erro ao salvar arquivo", e);
			throw new ApplicationException("Requisição não pode ser processada.");
		}

	}
	
	@POST
	@Path("/delete/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response remove(@PathParam("id") Long id) {
		try {
			// Any exception is logged at error level and answered with a 500 report instead of
			// propagating.
			uploadedVersionBusiness.removeLogically(id);
			return ResponseMessage.OK.build(new ResponseReport("Pacote removido com sucesso"));
		} catch (Exception e) {
			LOGGER.error("Erro desconhecido", e);
			return ResponseMessage.INTERNAL_SERVER_ERROR.build(new ResponseReport(("Erro desconhecido")));
		}
	}

	private String getFileName(MultivaluedMap<String, String> header) {

		// Content-Disposition is split on semicolons into its parameters, and the first one
		// starting with filename supplies the name.
		String[] contentDisposition = header.getFirst("Content-Disposition").split(";");

		for (String filename : contentDisposition) {
			if ((filename.trim().startsWith("filename"))) {
				String[] name = filename.split("=");
				// Example: filename="C:\pkgs\app-1.2.zip" splits to the quoted value and loses its
				// quotes. baseName then cuts at the last backslash to give app-1.2.zip.
				String finalFileName = baseName(name[1].trim().replaceAll("\"", ""));
				// Names that are empty, . or .. after directories are stripped are replaced by
				// unknown. A header with no filename parameter also gives unknown.
				if (finalFileName.isEmpty() || finalFileName.equals(".") || finalFileName.equals("..")) {
					return "unknown";
				}
				return finalFileName;
			}
		}
		return "unknown";
	}

	private String baseName(String fileName) {
		// Both slash styles are handled by taking whichever separator occurs last. With neither,
		// lastIndexOf gives -1 and substring(0) returns the whole name.
		int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(separator + 1);
	}

}
