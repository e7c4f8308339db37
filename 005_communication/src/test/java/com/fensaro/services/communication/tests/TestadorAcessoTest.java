/*
 * Runs TestadorAcesso as two child processes in one temp directory and drives both through their
 * typed input. One is a server on a free loopback port, and the other is a client whose output
 * must show the sequence numbers 1, 2 and 3. The server must then end on an empty line. A second
 * test opens a TCP/IP connector directly to a free port with no listener and expects
 * ExcecaoConexaoRecusada.
 */
package com.fensaro.services.communication.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoRecusada;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.apoio.AuxTeste;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * O programa TestadorAcesso em dois processos: servidor numa porta do loopback e cliente com
 * varias requisicoes simultaneas, tudo pela entrada digitada.
 */
public class TestadorAcessoTest {

    @Test
    public void clienteRecebeUmNumeroDeSequenciaPorRequisicao() throws Exception {
        File dir = AuxTeste.dirTemp("acesso");
        int porta = AuxTeste.portaLivre();
        AuxTeste.Processo servidor = AuxTeste.iniciar(dir, null, TestadorAcesso.class.getName(), null);
        // Each line answers one server prompt, starting with s for server and then the port.
        servidor.escrever("s\n" + porta + "\n10\n");
        // The client is started only after the server prints how to stop it.
        assertTrue(servidor.saida(), servidor.esperar("Para finalizar o servidor", 10000));

        AuxTeste.Processo cliente = AuxTeste.iniciar(dir, null, TestadorAcesso.class.getName(), null);
        // The client's answers start with c, then the server's loopback address and port.
        cliente.escrever("c\n127.0.0.1\n" + porta + "\n3\n0\n");
        assertTrue(cliente.terminar(30000));
        String saida = cliente.saida();
        assertTrue(saida, saida.indexOf("Fim do teste!") >= 0);

        // A set collapses repeats, so exactly three distinct values 1, 2 and 3 show that each
        // request got its own number.
        Set numeros = new HashSet();
        Matcher m = Pattern.compile("REQ[1-3]: Recebido '(\\d+)'").matcher(saida);
        while (m.find()) {
            numeros.add(m.group(1));
        }
        assertEquals(saida, 3, numeros.size());
        assertTrue(numeros.contains("1") && numeros.contains("2") && numeros.contains("3"));

        // An empty line stops the server, which must exit within 10 s and print its farewell line.
        servidor.escrever("\n");
        assertTrue(servidor.terminar(10000));
        assertTrue(servidor.saida(), servidor.saida().indexOf("Servidor finalizado...") >= 0);
    }

    @Test
    public void conexaoAPortaSemServidorEhRecusada() throws Exception {
        // portaLivre yields a port with nothing listening, so the connect is refused.
        Servico semServidor = new Servico(new Host("127.0.0.1"), String.valueOf(AuxTeste.portaLivre()));
        Conector c = GerenciadorDeAcesso.getInstanciaConector("TCP/IP", semServidor);
        try {
            c.abreConexao();
            fail("conexao aberta sem servidor");
        } catch (ExcecaoConexaoRecusada e) {
            // o cliente do TestadorAcesso tenta de novo e desiste apos 100 recusas
        }
    }
}
