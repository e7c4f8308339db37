package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
* Apresenta uma exceção gerada pela ocorrência de um problema instanciando uma autenticação de proxy em um ponto de acesso.
* <p>Possíveis problemas ocorrem pois está tentando instanciar uma classe por referência não existente para autenticação por proxy.
*/
public class ExcecaoErroInstanciacaoAutenticacaoProxy extends ExcecaoComunicacao
{
    private static final long serialVersionUID = 1L;

	/**
	* Instancia uma exceção para serviços de comunicação.
	* @param e Exceção causadora do erro.
	*/
	public ExcecaoErroInstanciacaoAutenticacaoProxy ( Throwable e )
	{
		// Defaults to code COM113. The second constructor lets the caller choose another code with
		// the same cause.
		super ( "COM113" , e );
	}
    /**
* Instancia uma exceção para serviços de comunicação.
* @param codigo Código da exceção.
* @param e Exceção causadora do erro.
*/
	public ExcecaoErroInstanciacaoAutenticacaoProxy ( String codigo , Throwable e )
	{
		super ( codigo , e );
	}
}
