package com.fensaro.services.communication.messaging;

import java.io.Serializable;

/**
 * Marca as classes que podem ser trafegadas pelo {@link ControladorDeMensagens}.
 * As mensagens sao serializadas (objeto Java) para envio e para persistencia nas filas.
 */
public interface Mensagem extends Serializable {
}
