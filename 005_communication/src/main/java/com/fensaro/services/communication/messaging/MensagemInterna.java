package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.access.Conector;

/**
 * mensagem interna do mecanismo de mensageria
 */
class MensagemInterna implements Mensagem {
   private static final long serialVersionUID = 1;

   private Mensagem msgOri;
   /**
    * Pairs the original message with a Conector. Neither is checked, so either may be null.
    */
   private Conector conexao;

   /**
    * cria uma nova mensagem
    */
   public MensagemInterna(Mensagem msgOri, Conector conexao) {
      this.msgOri = msgOri;
      this.conexao = conexao;
   }

   /**
    * obtem a mensagem 'normal' associada a estas informacoes
    * de controle do mecanismo de mensageria
    */
   public Mensagem getMsgOri() {
      return this.msgOri;
   }

   /**
    * {@link Conector} relacionado a mensagem
    * @return conexao
    */
   public Conector getConexao() {
      return this.conexao;
   }
}
