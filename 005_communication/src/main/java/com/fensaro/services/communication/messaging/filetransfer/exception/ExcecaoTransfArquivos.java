package com.fensaro.services.communication.messaging.filetransfer.exception;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Excecao generica de transferencia de arquivos.<br>
 */
public class ExcecaoTransfArquivos extends ExcecaoComunicacao {

	private static final long serialVersionUID = (long)1;
	
	/**
	 * Base for every file transfer exception here, so callers can catch all of them with one
	 * clause.
	 */
	public ExcecaoTransfArquivos(String detalhe) {
		super("COM119");
		setDetalhe(detalhe);
	}

	/**
	 * For the subclasses, whose message is their own code (COM121, COM122, ...).
	 */
	protected ExcecaoTransfArquivos(String codMsg, String detalhe) {
		super(codMsg, detalhe);
	}
}
