/*
 * Identified message whose key lets tests ask whether it is in the outgoing queue, by class and
 * key.
 */
package com.fensaro.services.communication.apoio;

import com.fensaro.services.communication.messaging.MensagemIdentificada;

/** Mensagem identificada por uma chave. */
public class MsgTesteIdent implements MensagemIdentificada {
    private static final long serialVersionUID = 1L;
    private final String chave;

    public MsgTesteIdent(String chave) {
        this.chave = chave;
    }

    public String getChave() {
        return chave;
    }
}
