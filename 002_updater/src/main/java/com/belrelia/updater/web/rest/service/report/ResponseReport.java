package com.belrelia.updater.web.rest.service.report;

/**
 * Esta classe representa o relatorio de dados de resposta.
 */
public class ResponseReport extends Report {

    /**
     * Dado que será retornado como resposta.
     */
    private Object dado;

    /**
     * @param message Mensagem personalizada para ser exibida para o usuario;
     */
    public ResponseReport(String message) {
        super(message);
    }

    /**
     * @param message Mensagem personalizada para ser exibida para o usuario;
     * @param debugMessage Mensagem personalizada para ser exibida em programas de debug.
     */
    public ResponseReport(String message, String debugMessage) {
        super(message, debugMessage);
    }

    /**
     * @param dado Resposta a ser mandada;
     * @param message Mensagem personalizada para ser exibida para o usuario.
     */
    public ResponseReport(Object dado, String message) {
        // With no separate debug text, the user message is also used as the debug message, so both
        // read the same.
        this(dado, message, message);
    }

    /**
     * @param dado Resposta a ser mandada;
     * @param message Mensagem personalizada para ser exibida para o usuario;
     * @param debugMessage Mensagem personalizada para ser exibida em programas de debug.
     */
    public ResponseReport(Object dado, String message, String debugMessage) {
        // Both messages are set through the other constructor first; dado is assigned afterwards,
        // so the message-only constructors leave it null.
        this(message, debugMessage);
        this.dado = dado;
    }

    /**
     * @return Retorna o objeto a ser mandado como resposta.
     */
    public Object getDado() {
        // Null when the report was built with a message-only constructor and setDado was not
        // called.
        return dado;
    }

    /**
     * Definir o dado de resposta.
     * @param dado Resposta.
     */
    public void setDado(Object dado) {
        this.dado = dado;
    }
}
