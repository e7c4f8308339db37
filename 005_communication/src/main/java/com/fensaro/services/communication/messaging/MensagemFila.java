package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

import java.io.Serializable;

/**
 * mensagem com identificador, associada a um servico, utilizada nas filas
 */
class MensagemFila implements Serializable {

   /**
    * Serialized queue entries can only be read back while this value stays the same.
    */
   private static final long serialVersionUID = 3753487474690442782L;
   private Mensagem mensagem;
   private Servico servico;
   /**
    * The default of 0 is always overwritten, because the only constructor sets id.
    */
   private long id = 0L;

   long getId() {
      return this.id;
   }

   /**
    * cria uma mensagem otimizada para as operacoes de insercao seguida
    * de remocao das multiplas filas
    *
    * @param servico o servico associado a mensagem
    * @param mensagem a mensagem
    * @param id identificador
    */
   MensagemFila(Servico servico, Mensagem mensagem, long id) {
      this.servico = servico;
      this.mensagem = mensagem;
      this.id = id;
   }

   /**
    * recupera a mensagem
    *
    * @return a mensagem
    */
   Mensagem getMensagem() {
      return this.mensagem;
   }

   /**
    * recupera o servico associado a mensagem
    *
    * @return o servico associado a mensagem
    */
   Servico getServico() {
      return this.servico;
   }
}
