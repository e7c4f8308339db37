package com.belrelia.updater.web.rest.service.report;

/**
 * Base dos relatórios devolvidos pelos serviços REST: uma mensagem para o usuário e outra para
 * depuração.
 */
public class Report {

    private String message;

    private String debugMessage;

    /**
     * @param message Mensagem personalizada para ser exibida para o usuário; também usada como
     *                mensagem de depuração.
     */
    public Report(String message) {
        this(message, message);
    }

    /**
     * @param message Mensagem personalizada para ser exibida para o usuário;
     * @param debugMessage Mensagem personalizada para ser exibida em programas de debug.
     */
    public Report(String message, String debugMessage) {
        this.message = message;
        this.debugMessage = debugMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public void setDebugMessage(String debugMessage) {
        this.debugMessage = debugMessage;
    }
}
