package com.fensaro.services.communication.messaging;

/**
 * Mensagem (protocolo interno) destinada a solicitacao 
 * estabelecimento de uma conexao direta (em 'consequencia' de um 
 * comando de transferencia de arquivo) para transferencia de arquivos.
 * 
 */
public class MsgSolicConexaoTransfArquivosDireta extends MsgSolicConexaoTransfArquivos {
	/**
	 * The serialized form holds the parent's fields plus respReversa.
	 */
	private static final long serialVersionUID = 1;

    /**
     * Indica se h&aacute; uma resposta a ser passada em um
     * passo posterior da opera&ccedil;&atilde;o
     */
    private boolean respReversa;

    /**
     * Construtor destinado a armazenar nas vari&aacute;veis de instancia
     * os parametros recebidos.
     * 
     * @param tipoConexao      Tipo da conexao a ser estabelecida
     * @param idSessaoOrigem   Identificador da origem
     * @param idSessaoDestino  Identificador do destino
     * @param idSessaoCmdOrigem  Identificador ao comando origem
     * @param respReversa      Indica se ha uma resposta posterior
     */
    public MsgSolicConexaoTransfArquivosDireta(int tipoConexao, long idSessaoOrigem, long idSessaoDestino, long idSessaoCmdOrigem, boolean respReversa) {
    	// The parent stores the connection type and the three session identifiers; this class adds
    	// only respReversa.
    	super(tipoConexao, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem);
    	this.respReversa = respReversa;
    }

    /**
     * Indica se h&aacute; uma resposta a ser passada em um
     * pr&oacute;ximo passo.
     * 
     * @return existência de resposta posterior
     */
    public boolean isrespReversa() {
        return respReversa;
    }
}
