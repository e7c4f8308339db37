package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.util.Vector;

/**
 * tratadores de mensagens chegadas por msgImediata, com indicacao de mensagem respondida
 * padrao para indicar o envio da mensagem resposta em tratamento assincrono
 */
class ListaTratamentoNaoImediatoMsgImediatas {
   /**
    * These are parallel lists: index i in all three vectors is the same registration. They stay in
    * step because all three are added to inside one synchronized method.
    */
   private Vector listaMsg = new Vector();
   private Vector listaResp = new Vector();
   private Vector listaTrat = new Vector();
   /**
    * Loaded on first use and then reused by every check in this class.
    */
   static Class classeMensagem;

   /**
    * A null msg throws NullPointerException in isAssignableFrom. resp may be null. Duplicate
    * registrations are stored, but lookups return the first one, so later ones for the same class
    * are never found.
    */
   synchronized void cadastrarMensagemImediataParaTratadorNaoImediato(Class msg, Mensagem resp, TratadorDeMensagensNaoImediatas trat)
      throws ExcecaoParametroInvalido {
      /* chave: classe da mensagem + validacao da chave, para que nem
       * todas as chamadas as operacaoes da classe tenham que fazer
       * estes testes */

      if (!(( (classeMensagem==null ? (classeMensagem = carregarClasse("com.fensaro.services.communication.messaging.Mensagem")) : classeMensagem )).isAssignableFrom(msg))) {
         throw new ExcecaoParametroInvalido("EX14", "parametro 'msg' nao e' uma mensagem");
      }

      if (trat == null) {
         throw new ExcecaoParametroInvalido("EX14", "parametro 'trat' e' nulo");
      }

      // nao testa as chaves repetidas
      listaMsg.add(msg.getName());
      listaResp.add(resp);
      listaTrat.add(trat);

   }

   /**
    * obtem tratador de uma mensagem, ou null se nao houver um tratador cadastrado.
    *
    * @param msg mensagem
    * @return o tratador da mensagem, ou null se nao houver um tratador cadastrado
    */
   synchronized TratadorDeMensagensNaoImediatas obterTratadorMsg(Class msg) {
      // A null msg or a non-Mensagem class returns null instead of throwing.
      if (msg == null || !(( (classeMensagem==null ? (classeMensagem = carregarClasse("com.fensaro.services.communication.messaging.Mensagem")) : classeMensagem )).isAssignableFrom(msg)))
         return null;

      // Matching is by exact class name, so a subclass does not find its parent's handler.
      for (int i = 0; i < listaMsg.size(); i++) {
         if (listaMsg.get(i).equals(msg.getName())) {
            return (TratadorDeMensagensNaoImediatas)listaTrat.get(i);
         }
      }
      return null;
   }

   /**
    * obtem resposta padrao de uma mensagem, ou null se nao houver uma mensagem padrao cadastrada.
    * a resposta retornada e' a mesma que foi dada no cadastro
    *
    * @param msg mensagem
    * @return a mensagem resposta padrao de 'msg', ou null se nao houver
    * uma resposta padrao cadastrada
    */
   synchronized Mensagem obterRespostaPadraoMsg(Class msg) {
      if (msg == null || !(( (classeMensagem==null ? (classeMensagem = carregarClasse("com.fensaro.services.communication.messaging.Mensagem")) : classeMensagem )).isAssignableFrom(msg)))
         return null;

      // The same scan as obterTratadorMsg, so the response and the handler always come from the
      // same registration.
      for (int i = 0; i < listaMsg.size(); i++) {
         if (listaMsg.get(i).equals(msg.getName())) {
            return (Mensagem)listaResp.get(i);
         }
      }
      return null;
   }

   static Class carregarClasse(String nomeClasse) {
      try {
          return Class.forName(nomeClasse);
      } catch(ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
