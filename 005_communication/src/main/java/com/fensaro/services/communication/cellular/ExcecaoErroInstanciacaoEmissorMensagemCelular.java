/*
 * Wraps any failure while reflectively creating a sender instance, using the fixed code COM111 and
 * keeping the cause.
 */
package com.fensaro.services.communication.cellular;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoErroInstanciacaoEmissorMensagemCelular extends ExcecaoComunicacao {
    private static final long serialVersionUID = 1L;

    public ExcecaoErroInstanciacaoEmissorMensagemCelular(Throwable t) {
        super("COM111", t);
    }
}
