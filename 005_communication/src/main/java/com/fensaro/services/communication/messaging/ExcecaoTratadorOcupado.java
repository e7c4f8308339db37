package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 *
 * ja existe um tratador cadastrado para esta mensagem
 */
public final class ExcecaoTratadorOcupado extends ExcecaoComunicacao {
   private static final long serialVersionUID = 1;

   /**
    * Only a text is accepted, so no constructor takes a cause.
    */
   public ExcecaoTratadorOcupado(String mensagem) {
      super(mensagem);
   }
}
