/*
 * Communication exception built from a message code, a cause, or both. When only the cause is
 * given, the fixed code COM011 is used; all arguments go unchanged to ExcecaoComunicacao.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * * * * Erro na instanciacao da implementacao de ControladorDeMensagens
 */
public final class ExcecaoErroInstanciacaoControlador extends ExcecaoComunicacao {
   private static final long serialVersionUID = 1;

   public ExcecaoErroInstanciacaoControlador(
      String codigoMsg,
      Throwable origem) {
      super(codigoMsg, origem);
   }

   public ExcecaoErroInstanciacaoControlador(Throwable origem) {
      super("COM011", origem);
   }

   public ExcecaoErroInstanciacaoControlador(String codigoMsg) {
      super(codigoMsg);
   }
}
