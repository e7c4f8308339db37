package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

/**
 * Tratador de mensagens sincronas (imediatas): a resposta retornada e' devolvida
 * ao remetente na mesma conexao.
 */
public abstract class TratadorDeMensagensImediatas extends TratadorDeMensagens {

    /**
     * Trata a mensagem recebida.
     * @param mensagem Mensagem recebida.
     * @param origem Servico que enviou a mensagem.
     * @return Mensagem de resposta ao remetente (pode ser nula).
     */
    public abstract Mensagem trataMensagem(Mensagem mensagem, Servico origem);
}
