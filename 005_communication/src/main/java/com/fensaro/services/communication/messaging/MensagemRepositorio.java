package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

import java.io.Serializable;

/**
 * mensagem destinada ao repositorio
 */
class MensagemRepositorio extends MensagemFila implements Serializable, ConstMessaging {

   private static final long serialVersionUID = 1;
   /**
    * The default of 24 hours (24 * 60 * 60 * 1000 = 86,400,000 ms) is always overwritten by the
    * only constructor.
    */
   private long tempoDeVida = 24L * 60L * 60L * 1000L; // 24 horas
   /**
    * Stays 0 until setTimeStamp is called. Code that compares it with tempoDeVida has to run after
    * that call.
    */
   private long timeStamp;

   /**
    * cria uma nova mensagem
    *
    * @param servico o servico associado a mensagem
    * @param mensagem a mensagem
    * @param id identificador
    * @param tempoDeVida tempo de vida
    */
   MensagemRepositorio(Servico servico, Mensagem mensagem, long id, long tempoDeVida) {
      super(servico, mensagem, id);
      this.tempoDeVida = tempoDeVida;
   }

   /**
    * recupera o tempo de vida
    *
    * @return tempo de vida
    */
   long getTempoDeVida() {
      return this.tempoDeVida;
   }

   /**
    * atualiza o tempo de vida
    *
    * @param tempo tempo de vida
    */
   void setTempoDeVida(long tempo) {
      this.tempoDeVida = tempo;
   }

   /**
    * obtem o timestamp
    *
    * @return o timestamp
    */
   long getTimeStamp() {
      return this.timeStamp;
   }

   /**
    * atualiza o timestamp com a hora atual
    */
   void setTimeStamp() {
      // Milliseconds since the epoch, the same unit as tempoDeVida, so timeStamp + tempoDeVida
      // gives the expiry instant.
      this.timeStamp = System.currentTimeMillis();
   }
}
