package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Has only a code constructor, so no cause can be attached.
 */
public class ExcecaoNenhumaThreadDisponivel extends ExcecaoComunicacao
{
    private static final long serialVersionUID = 1L;

	/**
	* Instancia uma exceção para services de comunicação.
	* @param codigo Código da mensagem de erro.
	*/
	public ExcecaoNenhumaThreadDisponivel ( String codigo )
	{
		super ( codigo );
	}
}
