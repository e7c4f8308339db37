package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * Excecao lancada por erro ao acessar arquivos.<br>
 */
public final class ExcecaoErroAcessoArquivo extends ExcecaoTransfArquivos {

	/**
	 * Fixed at 1 so serialized instances stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = (long)1;

	public ExcecaoErroAcessoArquivo(String detalhe) {
		super("COM121", detalhe);

	}
}
