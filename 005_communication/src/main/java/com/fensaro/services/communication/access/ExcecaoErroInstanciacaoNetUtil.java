package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
* Apresenta uma exceção gerada pela ocorrência de um problema na instanciação de uma classe de utilitários de rede.
* <p>Tipicamente este determinado tipo de problema ocorrerá durante a abertura de uma família de serviços falhar.Pode acontecer também que o mecanismo de validação de versões da plataforma encontre uma incomptabilidade versus o conector atual.
*/
public class ExcecaoErroInstanciacaoNetUtil extends ExcecaoComunicacao
{
    private static final long serialVersionUID = 1L;

	/**
	* Instancia uma exceção para serviços de comunicação.
	* @param e Exceção original.
	*/
	public ExcecaoErroInstanciacaoNetUtil ( Throwable e )
	{
		// Always reports COM058 and keeps the original exception as the cause.
		super ( "COM058" , e );
	}
}
