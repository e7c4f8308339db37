package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.messaging.ConexaoTransfArquivos;

/**
 * Esta classe fornece um objeto que representa uma sess&atilde;o
 * de transfer&ecirc;ncia de arquivos entre um cliente e um servidor,
 * relacionando a conex&atilde;o associada &agrave; gera&ccedil;&atilde;o
 * de um ID de sess&atilde;o local.
 */
public abstract class SessaoTransfArquivos {
  private long idSessaoLocal;
  private ConexaoTransfArquivos conexao;


  /**
   * Both fields are set only here. This keeps the local cache key derived from idSessaoLocal
   * stable for the session's lifetime.
   */
  SessaoTransfArquivos(long idSessaoLocal, ConexaoTransfArquivos conexao){
    this.idSessaoLocal = idSessaoLocal;
    this.conexao = conexao;
  }


  public long getIdSessaoLocal(){
    return idSessaoLocal;
  }


  public ConexaoTransfArquivos getConexao(){
    return conexao;
  }


}
