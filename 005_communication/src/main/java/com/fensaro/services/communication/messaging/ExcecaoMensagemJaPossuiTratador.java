/*
 * Communication exception carrying only a text message, passed unchanged to ExcecaoComunicacao,
 * with no cause.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * a mensagem ja possui um tratador
 */
public final class ExcecaoMensagemJaPossuiTratador extends ExcecaoComunicacao {
   private static final long serialVersionUID = 1;

   public ExcecaoMensagemJaPossuiTratador(String msg) {
      super(msg);
   }
}
