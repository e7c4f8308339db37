package com.fensaro.services.communication.messaging;

/**
 * define o conjunto de metodos comum a todas as mensagens identificadas das API
 */
public interface MensagemIdentificada extends Mensagem {
   /**
    * Obtem a chave da mensagem associada.
    */
   public abstract String getChave();
}
