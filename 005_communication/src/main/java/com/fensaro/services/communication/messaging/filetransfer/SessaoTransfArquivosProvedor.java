package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.messaging.ConexaoTransfArquivos;

/**
 * Esta classe redefine parte das funcionalidades apresentadas pela
 * super classe para atender aos objetivos relacionados &agrave;
 * transf. de arquivos de modo provedor.
 */
public class SessaoTransfArquivosProvedor extends SessaoTransfArquivos
                                          implements ConstantesTransfArquivos {
  private ProvedorTransfArquivos provedor;


  public SessaoTransfArquivosProvedor(ProvedorTransfArquivos provedor,
                                      long idSessaoLocal,
                                      ConexaoTransfArquivos conexao){
    super(idSessaoLocal, conexao);

    // canal cmd eh bloqueante; canal dad usa timeout
    try{
      // 0 for type 1, 10000 for any other type. If setting the timeout fails, the failure is
      // ignored and the session is still built.
      conexao.getConector().setTimeout((conexao.getTipo() == 1)?
                                                                          0 : 10000);
    }
    catch(Exception e){}

    // Stored without a null check. The manager later calls finalizar on it during shutdown.
    this.provedor = provedor;
  }


  public ProvedorTransfArquivos getProvedor(){
    return provedor;
  }


}
