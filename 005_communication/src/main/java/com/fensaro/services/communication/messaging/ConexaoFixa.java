/*
 * Holds one persistent connection to a remote service: its Conector, the remote Servico, a local
 * flag and the direction. The constructor first tries to swap the given service for the one
 * NetUtil.getServicoUnico returns for the configured access type. If that throws, the exception is
 * ignored and the service is kept as given. Only the connector can change afterwards, through
 * setConexao.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.NetUtil;

/**
 * Conexao persistente a um servico remoto
 */
final class ConexaoFixa {
   private Conector conector;
   private Servico servicoRemoto;
   private boolean local;
   private int sentido;

   public ConexaoFixa(
            Conector conector,
            Servico servicoRemoto,
            boolean local,
            int sentido) {
      try{
        NetUtil netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(MessagingConstants.getTipoAcesso());
        servicoRemoto = netUtil.getServicoUnico(servicoRemoto);
      }catch(Exception e){}

      this.servicoRemoto = servicoRemoto;
      this.conector = conector;
      this.local = local;
      this.sentido = sentido;
   }

   public Conector getConector() {
      return this.conector;
   }

   public Servico getServicoRemoto() {
      return this.servicoRemoto;
   }

   public void setConexao(Conector conexao) {
      this.conector = conexao;
   }

   public int getSentido() {
      return this.sentido;
   }

   public boolean isLocal() {
      return this.local;
   }
}
