package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * Excecao lancada quando o caminho de um arquivo ou diretorio eh invalido.
 */
public final class ExcecaoCaminhoInvalido extends ExcecaoTransfArquivos {

	/**
	 * Fixed at 1 so serialized instances stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = (long)1;

	public ExcecaoCaminhoInvalido(String detalhe) {
		super("COM073", detalhe);
	}
}
