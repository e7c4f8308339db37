package com.belrelia.updater.web.rest.service.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Serialized under the root element "violationReport" with values read from fields; the violation
 * handler builds one per constraint violation from its message.
 */
@XmlRootElement(name = "violationReport")
@XmlAccessorType (XmlAccessType.FIELD)
public class ViolationReport extends Report {

    /**
     * @param message Mensagem personalizada para ser exibida para o usuário;
     */
    public ViolationReport(String message) {
        super(message);
    }

    /**
     * @param message Mensagem personalizada para ser exibida para o usuário;
     * @param debugMessage Mensagem personalizada para ser exibida em programas de debug.
     */
    public ViolationReport(String message, String debugMessage) {
        super(message, debugMessage);
    }
}
