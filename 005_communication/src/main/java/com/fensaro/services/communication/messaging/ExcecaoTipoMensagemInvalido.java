/*
 * Communication exception without arguments; every instance carries the fixed code COMM001, passed
 * to ExcecaoComunicacao.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * * * * Tipo de mensagem/retorno invalido
 */
public final class ExcecaoTipoMensagemInvalido extends ExcecaoComunicacao {
   private static final long serialVersionUID = 1;

   public ExcecaoTipoMensagemInvalido() {
      super("COMM001");
   }

}
