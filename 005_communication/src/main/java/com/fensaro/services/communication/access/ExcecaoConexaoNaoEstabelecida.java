package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
* Apresenta uma exceção genérica de conexão de rede não estabelecida.
* <p>Tipicamente este tipo de falha ocorre quando tenta-se acessar a conexão e ela não está aberta, isto é, não foi estabelecida ou foi fechada independente do anterior.
*/
public class ExcecaoConexaoNaoEstabelecida extends ExcecaoComunicacao
{
    private static final long serialVersionUID = 1L;

	/**
	* Instancia uma exceção para services de comunicação.
	*/
	public ExcecaoConexaoNaoEstabelecida ( )
	{
		// Always uses code COM015. The stream getters raise it when estabelecida() is false.
		super ( "COM015" );
	}
}
