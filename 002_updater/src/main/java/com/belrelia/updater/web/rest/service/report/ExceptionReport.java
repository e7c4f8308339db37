package com.belrelia.updater.web.rest.service.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Serialized under the root element "exceptionReport", with values read straight from fields
 * rather than through getters.
 */
@XmlRootElement(name = "exceptionReport")
@XmlAccessorType (XmlAccessType.FIELD)
public class ExceptionReport extends Report {

    /**
     * @param message Mensagem personalizada para ser exibida para o usuário;
     */
    public ExceptionReport(String message) {
        super(message);
    }

    /**
     * @param message Mensagem personalizada para ser exibida para o usuário;
     * @param debugMessage Mensagem personalizada para ser exibida em programas de debug.
     */
    public ExceptionReport(String message, String debugMessage) {
        super(message, debugMessage);
    }
}
