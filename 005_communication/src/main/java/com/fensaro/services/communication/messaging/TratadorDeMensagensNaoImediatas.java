package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

/**
 * Tratador de mensagens assincronas (filas de entrada e mensagens prioritarias).
 */
public abstract class TratadorDeMensagensNaoImediatas extends TratadorDeMensagens {

    /**
     * Trata a mensagem recebida.
     * @param mensagem Mensagem recebida.
     * @param origem Servico que enviou a mensagem.
     * @throws ExcecaoTratadorOcupado Se o tratador nao puder tratar a mensagem agora;
     * ela permanece na fila para nova tentativa.
     */
    public abstract void trataMensagem(Mensagem mensagem, Servico origem) throws ExcecaoTratadorOcupado;
}
