package com.fensaro.services.communication.tests;

import static org.junit.Assert.assertTrue;

import com.fensaro.services.communication.apoio.AuxTeste;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/**
 * O programa TestadorMessaging em dois processos (servidor e cliente, cada um com sua
 * configuracao e diretorio de trabalho): mensagens sincronas, assincronas e prioritarias, e a
 * avaliacao do cliente mostra todas as respostas esperadas recebidas.
 */
public class TestadorMessagingTest {

    private static final String TODAS = "Recebidas todas as respostas esperadas";

    private static AuxTeste.Processo iniciar(String papel, int porta) throws Exception {
        File dir = AuxTeste.dirTemp("testador" + papel);
        Properties p = AuxTeste.config(porta, dir);
        File config = new File(dir, "config");
        AuxTeste.gravarConfig(p, config);
        AuxTeste.Processo proc = AuxTeste.iniciar(dir, config, "com.fensaro.services.communication.tests.TestadorMessaging", null);
        proc.escrever(papel + "\n\nN\nN\n");
        return proc;
    }

    private static int contar(String texto, String trecho) {
        int n = 0;
        for (int i = texto.indexOf(trecho); i >= 0; i = texto.indexOf(trecho, i + 1)) {
            n++;
        }
        return n;
    }

    /** Pede avaliacoes (ENTER) ate' o cliente relatar todas as respostas recebidas. */
    private static void esperarTodasAsRespostas(AuxTeste.Processo cliente, String teste) throws Exception {
        int antes = contar(cliente.saida(), TODAS);
        for (int i = 0; i < 40 && contar(cliente.saida(), TODAS) == antes; i++) {
            cliente.escrever("\n");
            Thread.sleep(500);
        }
        assertTrue(teste + ":\n" + cliente.saida(), contar(cliente.saida(), TODAS) > antes);
    }

    @Test
    public void clienteRecebeTodasAsRespostasDoServidor() throws Exception {
        int portaServidor = AuxTeste.portaLivre();
        AuxTeste.Processo servidor = iniciar("S", portaServidor);
        AuxTeste.Processo cliente = null;
        try {
            assertTrue(servidor.saida(), servidor.esperar("Fila (E): ", 20000));
            cliente = iniciar("C", AuxTeste.portaLivre());
            cliente.escrever("127.0.0.1:" + portaServidor + "\n");

            // 3 sincronas, em sequencia
            cliente.escrever("3\nS\nS\n\n");
            assertTrue(cliente.saida(), cliente.esperar("Mensagens enviadas!", 20000));
            esperarTodasAsRespostas(cliente, "sincronas");

            // 3 assincronas, respostas enviadas pelo servidor como novas mensagens
            cliente.escrever("x\n3\nA\nS\nN\n\n");
            esperarTodasAsRespostas(cliente, "assincronas");

            // 2 prioritarias com 1 minuto de vida
            cliente.escrever("x\n2\nP\n1\n\n");
            esperarTodasAsRespostas(cliente, "prioritarias");

            cliente.escrever("x\n0\n");
            assertTrue(cliente.terminar(20000));
        } finally {
            if (cliente != null) {
                cliente.terminar(0);
            }
            servidor.terminar(0);
        }
    }
}
