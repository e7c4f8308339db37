package com.fensaro.services.communication.messaging;

/**
 * Classe pai para a Mensagem (protocolo interno) destinada a solicitacao 
 * estabelecimento de uma conexao para transferencia de arquivos.
 *
 */
class MsgSolicConexaoTransfArquivos implements Mensagem {
	/**
	 * Base of the direct and reverse requests. It carries the connection type and the three
	 * session identifiers they share.
	 */
	private static final long serialVersionUID = 1;
    
	/**
	 * Tipo da conexao a ser estabelecida.
	 */
    private int tipoConexao;
    
    /**
     * Identificador da origem, que deve ser utilizando nas 
     * mensagens destinadas &agrave; origem enviadas atraves 
     * desta conexao.
     */
    private long idSessaoOrigem;

    /**
     * Identificador que deve ser utilizando nas mensagens 
     * destinadas ao destino enviadas atraves 
     * desta conexao.
     */
    private long idSessaoDestino;

    /**
     * Identificador associado ao comando que solicitou a 
     * transferencia do arquivo.
     */
    private long idSessaoCmdOrigem;
    
    /**
     * Protocolo a ser utilizado na transferencia de arquivos 
     * (pode ser nulo)
     */
    private String protocolo;

    /**
     * Campo reservado para extensao do artefato
     */
    private Object extensao;
    

    
    /**
     * Construtor destinado a armazenar nas variaveis de instancia
     * os parametros recebidos.
     * 
     * @param tipoConexao   Tipo da conexao a ser estabelecida
     * @param idSessaoOrigem Identificador da origem
     * @param idSessaoDestino Identificador do destino
     * @param idSessaoCmdOrigem Identificador do ao comando origem
     */
	public MsgSolicConexaoTransfArquivos(int tipoConexao, long idSessaoOrigem, long idSessaoDestino, long idSessaoCmdOrigem) {
		// Stores the values as given; no identifier is checked or generated here. protocolo and
		// extensao are not set by this constructor and start as null.
		this.tipoConexao = tipoConexao;
		this.idSessaoOrigem = idSessaoOrigem;
		this.idSessaoDestino = idSessaoDestino;
		this.idSessaoCmdOrigem = idSessaoCmdOrigem;
	}
    
	
	public int getTipoConexao() {
		return tipoConexao;
	}

    public long getIdSessaoOrigem() {
		return idSessaoOrigem;
	}

	public long getIdSessaoCmdOrigem() {
		return idSessaoCmdOrigem;
	}

	public long getIdSessaoDestino() {
		return idSessaoDestino;
	}
	
	public String getProtocolo() {
		return protocolo;
	}
	
	public Object getExtensao() {
		return extensao;
	}
	
}
