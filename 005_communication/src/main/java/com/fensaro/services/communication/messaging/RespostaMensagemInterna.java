/*
 * Holds two flags, whether an operation succeeded and whether the connection should stay open, as
 * a Mensagem, so it travels by the same paths as other messages.
 */
package com.fensaro.services.communication.messaging;

class RespostaMensagemInterna implements Mensagem {

	private static final long serialVersionUID = 1L;

	private boolean sucesso = false;

	private boolean manterConexao = false;

	/**
	 * Both flags come only from the arguments, so their false initializers never survive
	 * construction.
	 */
	RespostaMensagemInterna(boolean sucesso, boolean manterConexao) {
		this.sucesso = sucesso;
		this.manterConexao = manterConexao;
	}

	boolean isSucesso() {
		return sucesso;
	}

	boolean isManterConexao() {
		return manterConexao;
	}

	void setSucesso(boolean sucesso) {
		this.sucesso = sucesso;
	}

	void setManterConexao(boolean manterConexao) {
		this.manterConexao = manterConexao;
	}
}
