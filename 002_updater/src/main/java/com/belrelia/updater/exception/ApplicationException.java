/*
 * Turns failures into a JAX-RS WebApplicationException whose response is always HTTP 500 with a
 * JSON ExceptionReport body. Each constructor picks the two report texts and what the superclass
 * gets as message and cause.
 */
package com.belrelia.updater.exception;

import com.belrelia.updater.web.rest.service.report.ExceptionReport;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class ApplicationException extends WebApplicationException {

	private static final long serialVersionUID = 2717042886390545673L;

	public ApplicationException(Throwable cause) {
		// Both report fields get the same fixed text, so the cause's details never reach the
		// response body.
		super(cause, createResponse("Erro durante processamento.", "Erro durante processamento."));
	}
	
	public ApplicationException(String errorMessage){
		super(errorMessage, createResponse(errorMessage, errorMessage));
	}
	
	public ApplicationException(String errorMessage, Throwable cause){
		super(errorMessage, cause, createResponse(errorMessage, errorMessage));
	}
	
	public ApplicationException(String errorMessage, String logMessage){
		// Neither text goes to the superclass as message; here the two report fields can differ.
		super(createResponse(errorMessage, logMessage));
	}
	
	/**
	 * Reads messages[0] and messages[1], so callers must pass at least two values.
	 */
	private static Response createResponse(String... messages){
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
				.entity(new ExceptionReport(messages[0], messages[1]))
				.type("application/json")
				.build();
	}

}
