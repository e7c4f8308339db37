package com.fensaro.services.communication.apoio;

import com.fensaro.services.communication.messaging.ControladorDeMensagens;

import java.util.Properties;

/**
 * No' de mensagens em um processo filho, configurado pelos argumentos "chave=valor", com os
 * {@link TratadoresTeste}. Escreve "PRONTO" quando estiver recebendo e termina no fim da entrada.
 */
public final class NoRemoto {

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < args.length; i++) {
            int pos = args[i].indexOf('=');
            p.setProperty(args[i].substring(0, pos), args[i].substring(pos + 1));
        }
        ControladorDeMensagens.configurar(p);
        ControladorDeMensagens controlador = TratadoresTeste.iniciarNo();
        System.out.println("PRONTO");
        System.out.flush();
        while (System.in.read() >= 0) {
        }
        controlador.finalizar();
        System.exit(0);
    }
}
