/*
 * Communication exception carrying a text message, optionally with a cause, both handed unchanged
 * to ExcecaoComunicacao.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * mensagem nao cadastrada no 'controlador de mensagens'
 */
public final class ExcecaoMensagemInexistente extends ExcecaoComunicacao {
   private static final long serialVersionUID = 1;

   public ExcecaoMensagemInexistente(String msg) {
      super(msg);
   }

   public ExcecaoMensagemInexistente(String msg, Throwable origem) {
      super(msg, origem);
   }
}
