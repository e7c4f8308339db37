/*
 * Converts a RESTEasy bean-validation exception into a JSON error response. toResponse picks a
 * status through getStatus, then obterViolacoes flattens the exception's violation lists, through
 * obterViaolacao, into ViolationReport objects that carry only each message. The response also
 * carries a "validation-exception" header set to true.
 */
package com.belrelia.updater.web.rest.service.handlers;

import com.belrelia.updater.web.rest.service.report.ViolationReport;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.api.validation.ResteasyConstraintViolation;
import org.jboss.resteasy.api.validation.ResteasyViolationException;

@Provider
public class ViolationApplicationHandler implements ExceptionMapper<ResteasyViolationException> {

    @Override
    public Response toResponse(ResteasyViolationException exception) {
        Response.Status status = getStatus(exception);
        return Response.status(status).header("validation-exception", true).entity(obterViolacoes(status, exception))
                .type(MediaType.APPLICATION_JSON).build();
    }

    private Response.Status getStatus(ResteasyViolationException exception) {
        Exception e = exception.getException();

        // A wrapped exception gives 500. Otherwise any return-value violation also gives 500,
        // because it faults the method's output rather than the request. Only violations of the
        // request itself give 400.
        if (e != null) {
            return Response.Status.INTERNAL_SERVER_ERROR;
        } else {
            if (exception.getReturnValueViolations().size() == 0) {
                return Response.Status.BAD_REQUEST;
            } else {
                return Response.Status.INTERNAL_SERVER_ERROR;
            }
        }
    }

    /**
     * Messages are gathered in a fixed order: property, class, parameter, then
     * return-value. Empty categories add nothing.
     */
    private List<ViolationReport> obterViolacoes(Response.Status status, ResteasyViolationException exception) {
        List<ViolationReport> retorno = new ArrayList<ViolationReport>();

        retorno.addAll(obterViaolacao(exception.getPropertyViolations()));
        retorno.addAll(obterViaolacao(exception.getClassViolations()));
        retorno.addAll(obterViaolacao(exception.getParameterViolations()));
        retorno.addAll(obterViaolacao(exception.getReturnValueViolations()));

        return retorno;
    }

    private List<ViolationReport> obterViaolacao(List<ResteasyConstraintViolation> lista) {
        List<ViolationReport> retorno = new ArrayList<ViolationReport>();

        // Each violation keeps only its message, with no debug message. An empty list yields an
        // empty result.
        for(ResteasyConstraintViolation rv : lista) {
            retorno.add(new ViolationReport(rv.getMessage()));
        }

        return retorno;
    }
}
