/*
 * Handlers used by every test node, whether in this JVM or a child one. A synchronous request is
 * answered in the same call with "Resp" plus its text. An asynchronous request triggers a new
 * asynchronous "Resp" message back to the origin, and that reply is stored in recebidas rather
 * than answered. Send exceptions and error callbacks go to erros. Both queues are static, so
 * entries one test leaves behind are seen by the next.
 */
package com.fensaro.services.communication.apoio;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.Mensagem;
import com.fensaro.services.communication.messaging.TratadorDeErrosDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagensImediatas;
import com.fensaro.services.communication.messaging.TratadorDeMensagensNaoImediatas;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Tratadores de um no' de teste: pedidos ("x") sao respondidos com "Resp" + "x" (na propria
 * conexao se sincronos, ou com uma nova mensagem assincrona para a origem); respostas recebidas
 * e erros de envio sao guardados nas filas abaixo.
 */
public final class TratadoresTeste {

    /**
     * Unbounded queues; tests read them with a timed poll.
     */
    public static final BlockingQueue recebidas = new LinkedBlockingQueue();
    public static final BlockingQueue erros = new LinkedBlockingQueue();

    private TratadoresTeste() {
    }

    public static final class Imediato extends TratadorDeMensagensImediatas {
        public Mensagem trataMensagem(Mensagem msg, Servico origem) {
            return new MsgTeste("Resp" + ((MsgTeste) msg).getTexto());
        }
    }

    public static final class NaoImediato extends TratadorDeMensagensNaoImediatas {
        public void trataMensagem(Mensagem msg, Servico origem) {
            String texto = ((MsgTeste) msg).getTexto();
            // The prefix ends the exchange after one round trip. Without it, two nodes would keep
            // answering each other.
            if (texto.startsWith("Resp")) {
                recebidas.add(texto);
                return;
            }
            try {
                ControladorDeMensagens.getInstancia().enviaMensagem(new MsgTeste("Resp" + texto), origem);
            } catch (Exception e) {
                erros.add(e.toString());
            }
        }
    }

    public static final class Erros extends TratadorDeErrosDeMensagens {
        public boolean trataErroMensagem(Mensagem msg, Servico servico, String codErro) {
            erros.add(msg.getClass().getName() + ":" + codErro);
            return true;
        }
    }

    /** Inicia o controlador deste processo com os tratadores acima para MsgTeste. */
    public static ControladorDeMensagens iniciarNo() throws Exception {
        Imediato imediato = new Imediato();
        imediato.incluiTipoDeMensagem(MsgTeste.class);
        NaoImediato naoImediato = new NaoImediato();
        naoImediato.incluiTipoDeMensagem(MsgTeste.class);
        Erros erros = new Erros();
        erros.incluiTipoDeMensagem(MsgTeste.class);
        // Only MsgTeste is registered, so any other message type has no handler here. configurar
        // must have been called first, as each caller does.
        return ControladorDeMensagens.getInstanciaControladorDeMensagens(
            new TratadorDeMensagens[] { imediato, naoImediato }, new TratadorDeErrosDeMensagens[] { erros });
    }
}
