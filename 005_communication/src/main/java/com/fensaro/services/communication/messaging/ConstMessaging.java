package com.fensaro.services.communication.messaging;

/**
 * Constantes do pacote de mensagens. Os valores usados pelas classes que a implementam
 * estao em {@link ConstantesLocais}.
 */
public interface ConstMessaging {
}
