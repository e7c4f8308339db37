/*
 * Abstract base for handlers of received messages, keeping the class names of the Mensagem types a
 * handler registers; incluiTipoDeMensagem rejects other classes with ExcecaoTipoMensagemInvalido
 * and skips names already registered.
 */
package com.fensaro.services.communication.messaging;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Esta classe representa o tratador de mensagens recebidas.
 */

public abstract class TratadorDeMensagens
{
    private Vector tiposDeMensagens = new Vector();
    
    public Enumeration getTiposDeMensagens() {
      return tiposDeMensagens.elements();
    }
    
    public void incluiTipoDeMensagem(Class tipo)
                throws ExcecaoTipoMensagemInvalido
    {
      if (!Mensagem.class.isAssignableFrom(tipo))
        throw new ExcecaoTipoMensagemInvalido();
      
      String nome = tipo.getName();
      if (!tiposDeMensagens.contains(nome))
        tiposDeMensagens.addElement(nome);
    }
    
}
