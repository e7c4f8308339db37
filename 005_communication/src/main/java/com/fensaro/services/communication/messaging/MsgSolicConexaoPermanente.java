package com.fensaro.services.communication.messaging;

/**
 * Mensagem destinada a solicitar o retorno passivo 
 * de uma conexao permanente anteriormente estabelecida.
 *
 */
class MsgSolicConexaoPermanente implements Mensagem {
	private static final long serialVersionUID = 1;
    
    private int tipo;
    private String idOrigem;
	
    int getTipo() {
		return tipo;
	}

	String getIdOrigem() {
		return idOrigem;
	}

	void setTipo(int tipo) {
		this.tipo = tipo;
	}
    
	/**
	 * idOrigem is fixed at construction; only tipo can change later, through setTipo.
	 */
	MsgSolicConexaoPermanente(int tipo, String idOrigem) {
		this.tipo = tipo;
		this.idOrigem = idOrigem;
	}
}
