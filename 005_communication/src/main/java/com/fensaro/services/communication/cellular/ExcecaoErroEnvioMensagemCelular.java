/*
 * Checked exception raised when sending a cellular message fails, carrying an error code and,
 * optionally, the underlying cause.
 */
package com.fensaro.services.communication.cellular;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoErroEnvioMensagemCelular extends ExcecaoComunicacao {
    private static final long serialVersionUID = 1L;

    public ExcecaoErroEnvioMensagemCelular(String codigo) {
        super(codigo);
    }

    public ExcecaoErroEnvioMensagemCelular(String codigo, Throwable t) {
        super(codigo, t);
    }
}
