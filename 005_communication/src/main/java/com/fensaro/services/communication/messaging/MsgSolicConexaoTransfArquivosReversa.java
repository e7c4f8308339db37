package com.fensaro.services.communication.messaging;

/**
 * Mensagem (protocolo interno) destinada a solicitacao de estabelecimento 
 * de uma conexao reversa para transferencia de arquivos em 
 * 'consequencia' de um comando de transferencia de arquivo.
 *
 */
public class MsgSolicConexaoTransfArquivosReversa extends MsgSolicConexaoTransfArquivos {
	private static final long serialVersionUID = 1;
    
    /**
     * Construtor destinado a armazenar nas variaveis de instancia
     * os parametros recebidos.
     * 
     * @param tipoConexao   Tipo da conexao a ser estabelecida
     * @param idSessaoOrigem Identificador da origem
     * @param idSessaoDestino Identificador do destino
     * @param idSessaoCmdOrigem Identificador do ao comando origem
     */
	public MsgSolicConexaoTransfArquivosReversa(int tipoConexao, long idSessaoOrigem, long idSessaoDestino, long idSessaoCmdOrigem) {
		// Adds no state of its own. Only the class distinguishes it from the direct request, which
		// also carries respReversa.
		super(tipoConexao, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem);
	}
}
