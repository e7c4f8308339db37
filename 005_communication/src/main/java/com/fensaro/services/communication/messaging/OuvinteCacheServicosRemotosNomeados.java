package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.ServicoNomeado;

/**
 * Interface para registro de ouvintes associados ao cache de servicos remotos nomeados.
 */
interface OuvinteCacheServicosRemotosNomeados {
	
	/**
	 * Metodo acionado em funcao de uma mudanca no cache de servicos remotos nomeados.   
	 * 
	 * @param servicoAnterior  Versao do servico antes da alteracao, se houver (caso contrario null)
	 * @param servicoNovo      Versao do servico depois da alteracao, se houver (caso contrario null)
	 * @param op               Operacao realizada no cache
	 */
	void notificacaoMudancaServicoRemotoNomeado(ServicoNomeado servicoAnterior, ServicoNomeado servicoNovo, int op);
}
