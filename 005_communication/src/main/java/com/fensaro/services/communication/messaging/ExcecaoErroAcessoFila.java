/*
 * Communication exception built from a message code, with or without a cause; both constructors
 * pass their arguments straight to ExcecaoComunicacao.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public final class ExcecaoErroAcessoFila extends ExcecaoComunicacao {
   private static final long serialVersionUID = 1;

   public ExcecaoErroAcessoFila(String codigoMsg, Throwable origem) {
      super(codigoMsg, origem);
   }

   public ExcecaoErroAcessoFila(String codigoMsg) {
      super(codigoMsg);
   }
}
