package com.fensaro.services.communication.messaging;

/**
 * * * * Definicao das constantes privadas da camada
 */
interface ConstantesLocais {

   /**
    * formato de envio: objeto Java
    */
   public static final String FORMATO_OBJETOJAVA = "JavaObject";

   /**
    * lista de formatos suportados (utilizada para tornar transparente
    * a inclusao de novos formatos)
    */
   public static final String[] FORMATOS_DE_ENVIO =
      { FORMATO_OBJETOJAVA
      };

   /**
    * string 'autenticidade$mensagem' do P2K
    */
   public static final String AUTENTIC_MSG = "Msg P2K (CSI)";

   /**
    * string 'sistem$destino' na assinatura
    * da api
    */
   public static final String SISTEMA_GENERICO = "CSI";

   /**
    * tipos de mensagem suportados:
    *
    * <table>
    *    <tr><td>suportado pelo mecanismo base</td><td>funcionalidade</td></tr>
    *    <tr><td>s                      </td><td>envio sincrono                   </td></tr>
    *    <tr><td>s, e' recebida depois   </td><td>envio assincrono enfileirado     </td></tr>
    *    <tr><td>s, substitui a anterior </td><td>envio assincrono enfileirado
    *      prioritario por chave        </td></tr>
    * </table>
    */
   public static final int MSG_SINCRONA = 1;
   /**
    * The three message types only need distinct values. MSG_SINCRONA is 1, so none of them is 0.
    */
   public static final int MSG_ASSINCRONA = 2;
   public static final int MSG_ASSINCRONA_PRIORITARIA = 3;

   /**
    * sucesso no tratamento de mensagem
    */
   public static final int RET_OK = 0;

   /**
    * erro no processamento da mensagem: o identificador do servico
    * remoto e' invalido
    */
   public static final int RET_ERRO_ID_SERVICO_ORIGEM = -1;

   /**
    * erro de persistencia da mensagem
    */
   public static final int RET_ERRO_PERSIST_MSG = -2;

   /**
    * erro no processamento da mensagem: tipo desconhecido
    */
   public static final int RET_ERRO_MSG_DESCONHECIDA = -3;

   /**
    * erro no processamento da mensagem: nao possui tratador
    */
   public static final int RET_ERRO_MSG_SEM_TRATADOR = -4;

   /**
    * erro no processamento da mensagem: ocorrida dentro do handler
    */
   public static final int RET_ERRO_TRATAMENTO_MSG = -5;

   /**
    * constantes para 'sentido', utilizado nos acessos aos caches
    * de SvcNomIdent
    */
   public static final int SENTIDO_SAINTE = 1;

   /**
    * In the cache lookups, any value other than SENTIDO_ENTRANTE is treated as SENTIDO_SAINTE. In
    * log text it shows as "???".
    */
   public static final int SENTIDO_ENTRANTE = 2;
   public static final String NOME_SERVICO = "NOME_SERVICO";
}
