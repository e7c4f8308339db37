package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Esta classe representa o tratador de mensagens não entregues por
 * problema de comunicação entre remetente (sistema origem) e destionatário (sistema destino).
 */

public abstract class TratadorDeErrosDeMensagens
{
  
    private Vector tiposDeMensagens = new Vector();
    
    public abstract boolean trataErroMensagem(Mensagem msg,Servico servico,String codErro);
    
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
