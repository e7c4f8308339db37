package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

/**
 * Exceção utilizada para representar o problema ocorrido ao se tentar acessar um serviço não previamente definido.
 * <p>Este problema normalmente ocorre quando um provedor de serviço é requisitado a liberar um serviço não por ele em particular previamente definido para utilização disponibilização denominada de servicos.
 */
public class ExcecaoServicoNaoDefinido extends ExcecaoComunicacao
{
    private static final long serialVersionUID = 1L;


	/**
	* Instancia uma exceção apenas lançando o código de erro informado.
	*
	* @param codigo Código de erro repassado ao mecanismo de exceções de criação e tradução de mensagens.
	*/
    public ExcecaoServicoNaoDefinido(String codigo)
    {
        // Conector uses COM012 for a missing local service and COM013 for a missing remote one.
        super(codigo);
    }

}
