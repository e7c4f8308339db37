/*
 * Contract for sending one text message to a number given as area code plus phone, with optional
 * sender details and subject.
 */
package com.fensaro.services.communication.cellular;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

public interface IntEmissorMensagemCelular {
    void envia(int codAreaDestino, int foneDestino, String remetente, int codAreaRemetente, int foneRemetente,
            String assunto, String mensagem) throws ExcecaoErroEnvioMensagemCelular, ExcecaoParametroInvalido;
}
