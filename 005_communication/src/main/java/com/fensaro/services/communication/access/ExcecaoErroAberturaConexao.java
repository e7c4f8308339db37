package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Has no fixed code, so each caller supplies one, optionally with the underlying cause.
 */
public class ExcecaoErroAberturaConexao extends ExcecaoComunicacao
{
    private static final long serialVersionUID = 1L;

	/**
	* Instancia uma exceção para serviços de comunicação.
	* @param codigo Código da exceção para consulta no arquivo de configuração de mensagens.
	*/
	public ExcecaoErroAberturaConexao ( String codigo )
	{
		super ( codigo );
	}
	/**
	* Instancia uma exceção para serviços de comunicação.
	* @param codigo Código da mensagem de erro.
	* @param e Exceção causadora do erro ou esta.
	*/
	public ExcecaoErroAberturaConexao ( String codigo , Throwable e )
	{
		super ( codigo , e );
	}
}
