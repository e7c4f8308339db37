package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * Excecao lancada por problemas de conexao com o provedor.<br>
 */
public final class ExcecaoErroConexao extends ExcecaoTransfArquivos {

	private static final long serialVersionUID = (long)1;

	/**
	 * Signals a failure in the connection to the provider rather than a refused command.
	 */
	public ExcecaoErroConexao(String detalhe) {
		super("COM122", detalhe);
	}
}
