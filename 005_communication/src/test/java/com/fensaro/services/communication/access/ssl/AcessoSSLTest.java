/*
 * Tests the SSL/TLS access type within one process. Before the tests, keytool creates a
 * self-signed RSA key pair in a PKCS12 keystore, exports its certificate and imports it into a
 * separate trust store. The node is then configured to listen with both stores over TLSv1.2. One
 * test sends synchronous and asynchronous messages from the node to itself and checks the replies
 * built by TratadoresTeste. The other opens bare connectors, which are refused without the trust
 * store and established with it.
 */
package com.fensaro.services.communication.access.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoRecusada;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.apoio.AuxTeste;
import com.fensaro.services.communication.apoio.MsgTeste;
import com.fensaro.services.communication.apoio.TratadoresTeste;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tipo de acesso SSL/TLS: o no' deste processo escuta com TLS (chaves geradas pelo keytool) e
 * envia mensagens a si mesmo pelo mesmo tipo de acesso.
 */
public class AcessoSSLTest {

    private static final String SENHA = "segredo1";
    private static ControladorDeMensagens controlador;
    private static Servico svcLocal;
    private static File trustStore;

    /**
     * Runs keytool from java.home inside dir. The command is split on single spaces, so no
     * argument may contain one. The merged output is drained to end of stream so the child cannot
     * block on a full pipe. The exit code must then be 0, and the command is the failure message.
     */
    private static void keytool(File dir, String args) throws Exception {
        String cmd = new File(System.getProperty("java.home"), "bin/keytool").getPath() + " " + args;
        Process p = new ProcessBuilder(cmd.split(" ")).directory(dir).redirectErrorStream(true).start();
        while (p.getInputStream().read() >= 0) {
        }
        assertEquals(cmd, 0, p.waitFor());
    }

    @BeforeClass
    public static void iniciar() throws Exception {
        File dir = AuxTeste.dirTemp("ssl");
        keytool(dir, "-genkeypair -alias no -keyalg RSA -keysize 2048 -dname CN=127.0.0.1 -validity 2"
            + " -storetype PKCS12 -keystore ks.p12 -storepass " + SENHA + " -keypass " + SENHA);
        keytool(dir, "-exportcert -alias no -keystore ks.p12 -storepass " + SENHA + " -file no.cer");
        // The trust store holds only the node's own certificate, so supplying it is what lets a
        // client accept that self-signed certificate.
        keytool(dir, "-importcert -noprompt -alias no -file no.cer -storetype PKCS12 -keystore ts.p12 -storepass " + SENHA);
        trustStore = new File(dir, "ts.p12");

        int porta = AuxTeste.portaLivre();
        Properties p = AuxTeste.config(porta, dir);
        // Replaces the TCP/IP access type set by AuxTeste.config. The files named below are the
        // ones created above.
        p.setProperty("tipoAcesso", "SSL/TLS");
        p.setProperty("SSL.arquivoKeyStore", new File(dir, "ks.p12").getAbsolutePath());
        p.setProperty("SSL.chaveKeyStore", SENHA);
        p.setProperty("SSL.tipoKeyStore", "PKCS12");
        p.setProperty("SSL.arquivoTrustStore", trustStore.getAbsolutePath());
        p.setProperty("SSL.chaveTrustStore", SENHA);
        p.setProperty("SSL.tipoTrustStore", "PKCS12");
        p.setProperty("SSL.protocolo", "TLSv1.2");
        ControladorDeMensagens.configurar(p);
        controlador = TratadoresTeste.iniciarNo();
        // The port doubles as the service identifier, as in identServicoLocal, so messages to
        // svcLocal come back to this same node.
        svcLocal = new Servico(new Host("127.0.0.1"), String.valueOf(porta));
    }

    @AfterClass
    public static void finalizar() {
        controlador.finalizar();
    }

    @Test
    public void mensagensTrafegamPorTLS() throws Exception {
        MsgTeste resp = (MsgTeste) controlador.enviaMensagemImediata(new MsgTeste("S1"), svcLocal);
        assertEquals("RespS1", resp.getTexto());

        controlador.enviaMensagem(new MsgTeste("A1"), svcLocal);
        // The asynchronous reply arrives as a new message that NaoImediato puts on the shared
        // queue; the poll gives it up to 20 seconds.
        assertEquals("RespA1", TratadoresTeste.recebidas.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void conexaoSemConfiancaNoCertificadoEhRecusada() throws Exception {
        HashMap semTrustStore = new HashMap();
        semTrustStore.put("SSL.protocolo", "TLSv1.2");
        // Only the protocol is given, so this connector gets no trust store from these settings,
        // and the handshake is expected to end in ExcecaoConexaoRecusada.
        Conector c = GerenciadorDeAcesso.getInstanciaConector("SSL/TLS", svcLocal, semTrustStore);
        try {
            c.abreConexao(5000);
            fail("certificado auto-assinado aceito sem trust store");
        } catch (ExcecaoConexaoRecusada e) {
            // esperado
        }

        // The same protocol plus the trust store made in iniciar must let the connection open.
        HashMap comTrustStore = new HashMap(semTrustStore);
        comTrustStore.put("SSL.arquivoTrustStore", trustStore.getAbsolutePath());
        comTrustStore.put("SSL.chaveTrustStore", SENHA);
        comTrustStore.put("SSL.tipoTrustStore", "PKCS12");
        c = GerenciadorDeAcesso.getInstanciaConector("SSL/TLS", svcLocal, comTrustStore);
        c.abreConexao(5000);
        assertTrue(c.estabelecida());
        c.fechaConexao(0);
    }
}
