package com.belrelia.updater.web.rest.service.response;

import com.belrelia.updater.web.rest.service.report.ResponseReport;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Enumerador de mensagens Response para padronizar as mensagens retornadas no RestService.
 */
public enum ResponseMessage {

    /**
     * Mensagem de resposta de sucesso.
     */
    OK (Response.ok()),

    /**
     * Mensagem de resposta de erro interno do servidor.
     */
    INTERNAL_SERVER_ERROR (Response.status(Response.Status.INTERNAL_SERVER_ERROR)),

    /**
     * Mensagem de resposta de requisição ruim.
     */
    BAD_REQUEST (Response.status(Response.Status.BAD_REQUEST));

    /**
     * Each constant holds a single builder created when the enum loads; every build call sets
     * entity and type on its own copy of that instance.
     */
    Response.ResponseBuilder rb;

    ResponseMessage(Response.ResponseBuilder rb) {
        this.rb = rb;
    }

    /**
     * The report is always sent as JSON, whatever the constant's status.
     */
    public Response build(ResponseReport report) {
        return rb.clone().entity(report).type(MediaType.APPLICATION_JSON).build();
    }

}
