package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
* Apresenta uma exceção genérica de conexão de rede já aberta.
* <p>Tipicamente este tipo de falha ocorre quando tenta-se abrir uma conexão já aberta sem ter previamente fechado.
*/
public class ExcecaoConexaoJaEstabelecida extends ExcecaoComunicacao
{
    private static final long serialVersionUID = 1L;

	/**
	* Instancia uma exceção para services de comunicação.
	*/
	public ExcecaoConexaoJaEstabelecida ( )
	{
		// Always uses code COM014; callers cannot pass their own code.
		super ( "COM014" );
	}
}
