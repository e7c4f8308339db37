package com.fensaro.services.communication.access;

/**
 * Fornece as threads que tratam as conexoes recebidas por um {@link Servidor}.
 */
public interface TratadorDeConexoesDeEntrada {

    /**
     * Obtem uma thread (ainda nao iniciada) para tratar a conexao recebida.
     * @param conexao Conector da conexao de entrada.
     * @return Thread que tratara a conexao; o servidor a inicia.
     * @throws ExcecaoNenhumaThreadDisponivel Se nao houver thread disponivel.
     */
    Thread getThreadConexaoEntrada(Conector conexao) throws ExcecaoNenhumaThreadDisponivel;
}
