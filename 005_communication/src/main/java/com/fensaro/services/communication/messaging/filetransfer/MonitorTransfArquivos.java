package com.fensaro.services.communication.messaging.filetransfer;

/**
 * Interface que deve ser implementada pelos objetos que desejarem
 * realizar o monitoramento das transfer&ecirc;ncias de arquivos.
 */
public interface MonitorTransfArquivos {

  /**
   * Informa o status de transfer&ecirc;ncia do arquivo especificado.
   * @param bytesTransf Quantidade de bytes j&aacute; transferidos.
   * @param tamanhoTotal Tamanho total do arquivo.
   */
  public void statusTransfArquivo(long idSessao, String arquivo,
                                  long bytesTransf, long tamanhoTotal);

  /**
   * Reports a failure on the named file in the given session. Unlike statusTransfArquivo, it
   * carries no byte counts.
   */
  public void erroOcorridoTransfArquivo(long idSessao, String nomeArquivo);

}
