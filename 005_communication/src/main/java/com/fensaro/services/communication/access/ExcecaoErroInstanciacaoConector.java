package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
* Apresenta uma exceção gerada pela ocorrência de um problema na instanciação de um conector não disponível.
* <p>Tipicamente este determinado tipo de problema irá ocorrer durante a abertura de uma conexão.Pode acontecer também que o mecanismo de validação de versões da plataforma encontre uma incompatibilidade versus esta falha.
*/
public class ExcecaoErroInstanciacaoConector extends ExcecaoComunicacao
{
    private static final long serialVersionUID = 1L;

	/**
	* Instancia uma exceção para serviços de comunicação.
	* @param e Exceção original.
	*/
	public ExcecaoErroInstanciacaoConector ( Throwable e )
	{
		// Always reports COM026 and keeps the original exception as the cause.
		super ( "COM026" , e );
	}
}
