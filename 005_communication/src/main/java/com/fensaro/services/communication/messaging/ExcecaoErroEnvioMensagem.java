/*
 * Communication exception with several constructors. An integer error code is turned into text by
 * ControladorDeMensagens.traduzCodigoErroEnvioMensagem before it reaches ExcecaoComunicacao. A
 * string code passes through unchanged, and a cause given alone gets the fixed code COM025.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * * * * Erro generico de envio de mensagens ao/do servidor
 */
public final class ExcecaoErroEnvioMensagem extends ExcecaoComunicacao {
   private static final long serialVersionUID = 1;

   public ExcecaoErroEnvioMensagem(int codErroEnvio) {
      super(ControladorDeMensagens.traduzCodigoErroEnvioMensagem(codErroEnvio));
   }

   public ExcecaoErroEnvioMensagem(int codErroEnvio, Throwable origem) {
      super(ControladorDeMensagens.traduzCodigoErroEnvioMensagem(codErroEnvio), origem);
   }

   public ExcecaoErroEnvioMensagem(String codigoMsg) {
      super(codigoMsg);
   }

   public ExcecaoErroEnvioMensagem(String codigoMsg, Throwable origem) {
      super(codigoMsg, origem);
   }

   public ExcecaoErroEnvioMensagem(Throwable origem) {
      super("COM025", origem);
   }
}
