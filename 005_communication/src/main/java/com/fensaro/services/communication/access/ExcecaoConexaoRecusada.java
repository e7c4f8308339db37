package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Apresenta uma exceção genérica gerada quando ocorre uma falha de conexão de rede.
 * <p>Tipicamente este tipo de falha ocorre quando não há um serviço servidor no ar para aceitar uma conexão. Isto ocorre ao tentar conectar em um servidor que não está no ar ou quando não há serviço de rede no servidor.
 */
public class ExcecaoConexaoRecusada extends ExcecaoComunicacao
{
    private static final long serialVersionUID = 1L;

	/**
	* Instancia uma exceção apenas lançando o código de erro informado.
	*
	* @param codigo Código de erro repassado ao mecanismo de exceções de criação e tradução de mensagens.
	*/
    public ExcecaoConexaoRecusada(String codigo)
    {
        // Carries only a code, with no detail text or cause.
        super(codigo);
    }
	/**
	* Instancia uma exceção para services de comunicação.
     * @param codigo Código da mensagem de erro.
     * @param detalhe Detalhe complementar de erros com substituições de parâmetros ( arquivo*parâmetro ).
     * @param e Exceção causadora do erro ou esta.
     */
	public ExcecaoConexaoRecusada ( String codigo , String detalhe , Throwable e )
	{
		// Passes the detail text and the original exception on to ExcecaoComunicacao along with
		// the code.
		super ( codigo , detalhe , e );
	}	
}
