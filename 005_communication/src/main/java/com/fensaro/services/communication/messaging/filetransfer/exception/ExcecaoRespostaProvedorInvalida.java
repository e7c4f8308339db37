package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * Excecao lancada quando o provedor devolve uma resposta invalida.<br>
 */
public final class ExcecaoRespostaProvedorInvalida
                         extends ExcecaoTransfArquivos {
	/**
	 * <p><b>Atributos:</b></p>
	 * @see Serializable
	 *     - SerialVersionUID
	 */
	private static final long serialVersionUID = (long)1;
	
	/**
	 * Used when the provider's reply cannot be read as an expected FTP reply.
	 */
	public ExcecaoRespostaProvedorInvalida(String detalhe) {
		super("COM122", detalhe);
	}
}
