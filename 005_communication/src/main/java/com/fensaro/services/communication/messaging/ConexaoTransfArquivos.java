/*
 * Holds a persistent connection used for file transfer: its Conector, the remote Servico, a type
 * and the remote session id. The constructor first tries to replace the service with the one
 * NetUtil.getServicoUnico returns for the configured access type. Any exception there is ignored
 * and the given service is kept. After construction only the connector can be replaced, through
 * setConexao.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.NetUtil;

/**
 * Conexao persistente a um servico remoto para transf de arquivos
 */
public final class ConexaoTransfArquivos {
   private Conector conector;
   private Servico servicoRemoto;
   private int tipo;
   private long idSessaoRemota;

   public ConexaoTransfArquivos(
            Conector conector,
            Servico servicoRemoto,
            int tipo,
            long idSessaoRemota) {

      try{
        NetUtil netUtil = GerenciadorDeAcesso.getInstanciaNetUtil(MessagingConstants.getTipoAcesso());
        servicoRemoto = netUtil.getServicoUnico(servicoRemoto);
      }catch(Exception e){}


      this.servicoRemoto = servicoRemoto;
      this.conector = conector;
      this.tipo = tipo;
      this.idSessaoRemota = idSessaoRemota;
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

   public int getTipo() {
      return this.tipo;
   }

   public long getIdSessaoRemota() {
      return this.idSessaoRemota;
   }
}
