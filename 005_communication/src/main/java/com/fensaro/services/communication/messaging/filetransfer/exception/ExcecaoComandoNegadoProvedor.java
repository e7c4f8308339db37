package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * Excecao lancada quando comandos sao enviados para o provedor e esse os 
 * recusa.<br>
 */
public final class ExcecaoComandoNegadoProvedor
	    extends ExcecaoTransfArquivos {
	
	/**
	* <p><b>Atributos:</b></p>
	*  
	* @see Serializable
	*     - SerialVersionUID
	*/
	private static final long serialVersionUID = (long)1;
	
	/** Resposta do provedor.<br>	*/
	private int retProvedor;
	
	/**
	 * infoProv is the provider's reply to the refused command, returned unchanged by
	 * getErroProvedor.
	 */
	public ExcecaoComandoNegadoProvedor(String detalhe,int infoProv) {
		super("COM123", detalhe);
		retProvedor = infoProv;
	}
	
	public int getErroProvedor() {
		return retProvedor;
	}
}
