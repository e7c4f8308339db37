package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
* Apresenta uma exceção gerada pela ocorrência de um problema na instanciação de um servidor de receção.
* <p>Tipicamente este determinado tipo de problema ocorrerá durante a abertura de uma conexão.Pode acontecer também que o mecanismo de validação de versões da plataforma encontre uma instanciação diferente da esperada.
*/
public class ExcecaoErroInstanciacaoServidor extends ExcecaoComunicacao
{
    private static final long serialVersionUID = 1L;

	/**
	* Instancia uma exceção para serviços de comunicação.
	* @param e Exceção causadora do erro.
	*/
	public ExcecaoErroInstanciacaoServidor ( Throwable e )
	{
		// Defaults to code COM011. Use the two-argument constructor to report a different code
		// with the cause.
		super ( "COM011" , e );
	}
    /**
     * Instancia uma exceção para serviços de comunicação.
     * @param codigo Código da mensagem de erro.
     * @param e Exceção causadora do erro.
     */
	public ExcecaoErroInstanciacaoServidor ( String codigo , Throwable e )
	{
		super ( codigo , e );
	}
}
