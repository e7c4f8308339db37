/*
 * Message carrying one text, which the test handlers echo back prefixed with "Resp"; toString
 * returns the bare text.
 */
package com.fensaro.services.communication.apoio;

import com.fensaro.services.communication.messaging.Mensagem;

/** Mensagem de teste com um texto. */
public class MsgTeste implements Mensagem {
    private static final long serialVersionUID = 1L;
    private final String texto;

    public MsgTeste(String texto) {
        this.texto = texto;
    }

    public String getTexto() {
        return texto;
    }

    public String toString() {
        return texto;
    }
}
