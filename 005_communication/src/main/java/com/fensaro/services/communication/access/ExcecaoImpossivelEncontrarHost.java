package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
* Exceção utilizada para representar o problema ocorrido ao se tentar acessar campo com endereço inválido.
* <p>Tipicamente encontrado quando ocorre falha na resolução do nome, ou seja, acessar uma identificação inexistente.
*/
public class ExcecaoImpossivelEncontrarHost extends ExcecaoComunicacao
{
    private static final long serialVersionUID = 1L;

	/**
	* Instancia uma exceção apenas lançando o código de erro informado.
	* @param codigo Código de erro repassado ao mecanismo de exceções de criação e tradução de mensagens.
	*/
	public ExcecaoImpossivelEncontrarHost ( String codigo )
	{
		// Carries only a code, for failures with no underlying exception to attach.
		super ( codigo );
	}
	
	/**
	* Instancia uma exceção para services de comunicação.
     * @param codigo Código da mensagem de erro.
     * @param detalhe Detalhe complementar de erros com substituições de parâmetros ( arquivo*parâmetro ).
     * @param e Exceção causadora do erro ou esta.
     */
    public ExcecaoImpossivelEncontrarHost(String codigo, String detalhe, Throwable e)
	{
		// Carries the detail text and the original exception together with the code.
		super ( codigo , detalhe , e );
	}
}
