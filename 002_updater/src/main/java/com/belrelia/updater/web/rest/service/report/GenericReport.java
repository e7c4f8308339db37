package com.belrelia.updater.web.rest.service.report;

import java.util.List;

/**
 * Uma mensagem por item de uma operação em lote, na ordem em que os itens foram tratados.
 */
public class GenericReport {

    private List<String> messages;

    public GenericReport(List<String> messages) {
        this.messages = messages;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
