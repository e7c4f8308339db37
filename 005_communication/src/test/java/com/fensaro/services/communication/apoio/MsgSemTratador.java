package com.fensaro.services.communication.apoio;

import com.fensaro.services.communication.messaging.Mensagem;

/** Mensagem para a qual o no' remoto nao tem tratador. */
public class MsgSemTratador implements Mensagem {
    private static final long serialVersionUID = 1L;
}
