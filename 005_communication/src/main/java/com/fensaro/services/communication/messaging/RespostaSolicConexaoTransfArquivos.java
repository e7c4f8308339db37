/*
 * Adds a remote session id to the internal reply; the constructor takes only the two inherited
 * flags, so the id stays 0 until setIdSessaoRemota assigns it.
 */
package com.fensaro.services.communication.messaging;

class RespostaSolicConexaoTransfArquivos extends RespostaMensagemInterna {

	private static final long serialVersionUID = 1L;

	private long idSessaoRemota;

	RespostaSolicConexaoTransfArquivos(boolean sucesso, boolean manterConexao) {
		super(sucesso, manterConexao);
	}

	long getIdSessaoRemota() {
		return idSessaoRemota;
	}

	void setIdSessaoRemota(long idSessaoRemota) {
		this.idSessaoRemota = idSessaoRemota;
	}
}
