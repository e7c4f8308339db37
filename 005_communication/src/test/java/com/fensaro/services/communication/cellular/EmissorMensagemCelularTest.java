/*
 * Tests the SMS senders. The web sender goes through a local gateway started on a free port and
 * reached as an HTTP proxy with a user and password. The gateway appends each accepted send as a
 * tab-separated line to a record file, and tests compare that file with exact text. The program
 * sender starts an external process that records to the file named by SMS_REGISTRO. Further tests
 * read proxy settings from a resource bundle and check that every sender type reports the same
 * validation codes.
 */
package com.fensaro.services.communication.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.AutenticacaoProxy;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.apoio.AuxTeste;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import stubs.digimemo.GatewayDigimemo;

/**
 * Emissores de SMS: o site Digimemo (stand-in stubs/sms, alcancado como proxy HTTP no loopback) e o
 * programa externo sms (stand-in stubs/sms, achado pelo CLASSPATH que o surefire passa ao processo).
 */
public class EmissorMensagemCelularTest {

    private GatewayDigimemo gateway;
    private File registroGateway;

    /**
     * Port 0 lets the gateway choose its port, and it expects the "user:password" pair it is
     * given. Each call gets a new record file, so tests never see each other's sends. The returned
     * authentication points at the gateway over TCP/IP.
     */
    private AutenticacaoProxy iniciarGateway(String usuario, String senha) throws Exception {
        registroGateway = new File(AuxTeste.dirTemp("sms"), "gateway.txt");
        gateway = new GatewayDigimemo(0, registroGateway, usuario + ":" + senha);
        gateway.iniciar();
        return GerenciadorDeAcesso.getInstanciaAutenticacaoProxy(GerenciadorDeAcesso.ACESSO_TCPIP,
            new Servico("127.0.0.1:" + gateway.getPorta()), usuario, senha);
    }

    /**
     * enviaPeloProgramaSms never starts a gateway, and a test may fail before starting one, hence
     * the null check.
     */
    @After
    public void fecharGateway() throws IOException {
        if (gateway != null) {
            gateway.fechar();
        }
    }

    /**
     * A missing file reads as empty, which is how tests show that nothing was sent.
     */
    private static String ler(File arq) throws IOException {
        return arq.exists() ? new String(Files.readAllBytes(arq.toPath()), "UTF-8") : "";
    }

    @Test
    public void enviaPeloSiteDigimemoAtravesDoProxy() throws Exception {
        EmissorMensagemCelular emissor = GerenciadorEmissorMensagemCelular.getInstanciaEmissorMensagemCelular(
            GerenciadorEmissorMensagemCelular.EMISSOR_BCP_WWW, iniciarGateway("ana", "x"));

        emissor.envia(11, 91234567, "Ana", 21, 98765432, "ignorado", "Reuniao as 10h");
        // The contact is the sender's area code followed by the number, so 21 and 98765432 give
        // 2198765432. caracteres is the text length: 14 for "Reuniao as 10h". The subject argument
        // appears nowhere.
        String enviada = "proxy=ana\tddd=11\tnumero=91234567\tcontato=2198765432\tremetente=Ana\tcaracteres=14"
            + "\ttexto=Reuniao as 10h\n";
        assertEquals(enviada, ler(registroGateway));

        // 9 digitos passam pelo emissor, mas o gateway recusa o numero: ERRO na pagina de envio
        try {
            // The gateway refuses this number. The sender reports COM110 and the record stays
            // unchanged.
            emissor.envia(11, 912345678, null, 0, 0, null, "Oi");
            fail();
        } catch (ExcecaoErroEnvioMensagemCelular e) {
            assertEquals("COM110", e.getMessage());
        }
        assertEquals(enviada, ler(registroGateway));
    }

    @Test
    public void enviaPeloProgramaSms() throws Exception {
        // The file may already hold lines from earlier runs, so its old contents are kept, and the
        // loop waits up to 20 seconds for its length to change.
        String nome = System.getenv("SMS_REGISTRO");
        assertNotNull("SMS_REGISTRO (configurado no surefire)", nome);
        File registro = new File(nome);
        registro.getParentFile().mkdirs();
        String antes = ler(registro);

        GerenciadorEmissorMensagemCelular.getInstanciaEmissorMensagemCelular(
            GerenciadorEmissorMensagemCelular.EMISSOR_BCP_SMS, null).envia(11, 91234567, null, 0, 0, "Aviso", "Servidor reiniciado");

        // o emissor nao espera o processo
        long limite = System.currentTimeMillis() + 20000;
        while (ler(registro).length() == antes.length() && System.currentTimeMillis() < limite) {
            Thread.sleep(100);
        }
        // The phone field joins area code and number: 11 and 91234567 give 1191234567.
        assertEquals(antes + "telefone=1191234567\tassunto=Aviso\tmensagem=Servidor reiniciado\n", ler(registro));
    }

    @Test
    public void proxyDoArquivoDeConfiguracao() throws Exception {
        iniciarGateway("bia", "y");
        // A porta so' e' conhecida agora: o bundle e' gravado na raiz do classpath dos testes
        Properties p = new Properties();
        p.setProperty("PROXY-TYPE", "TCP/IP");
        p.setProperty("PROXY-SERVICE", "127.0.0.1:" + gateway.getPorta());
        // The location of the test classes is the classpath root, so the file written there loads
        // as the bundle "ProxySmsTeste".
        File raiz = new File(EmissorMensagemCelularTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream os = new FileOutputStream(new File(raiz, "ProxySmsTeste.properties"));
        try {
            p.store(os, null);
        } finally {
            os.close();
        }

        AutenticacaoProxy proxy = GerenciadorDeAcesso.getInstanciaAutenticacaoProxy("ProxySmsTeste", "bia", "y");
        GerenciadorEmissorMensagemCelular.getInstanciaEmissorMensagemCelular(
            GerenciadorEmissorMensagemCelular.EMISSOR_BCP_WWW, proxy).envia(11, 91234567, null, 0, 0, null, "Oi");

        // With no contact and no sender name, contato is empty and remetente takes a default. 2 is
        // the length of "Oi".
        assertEquals("proxy=bia\tddd=11\tnumero=91234567\tcontato=\tremetente=P2K\tcaracteres=2\ttexto=Oi\n",
            ler(registroGateway));
    }

    @Test
    public void recusaParametrosInvalidos() throws Exception {
        AutenticacaoProxy proxy = iniciarGateway("ana", "x");
        String[] tipos = GerenciadorEmissorMensagemCelular.getTiposDeEmissores();
        for (int i = 0; i < tipos.length; i++) {
            EmissorMensagemCelular emissor = GerenciadorEmissorMensagemCelular.getInstanciaEmissorMensagemCelular(tipos[i], proxy);
            // The same cases are run for every sender type. Area code 0 or 100, or a sender area
            // code of 5, gives COM101. Number 89999999 or sender number 123 gives COM102. An empty
            // or null text gives COM104.
            recusa(emissor, "COM101", 0, 91234567, 0, 0, "Oi");
            recusa(emissor, "COM101", 100, 91234567, 0, 0, "Oi");
            recusa(emissor, "COM101", 11, 91234567, 5, 0, "Oi");
            recusa(emissor, "COM102", 11, 89999999, 0, 0, "Oi");
            recusa(emissor, "COM102", 11, 91234567, 0, 123, "Oi");
            recusa(emissor, "COM104", 11, 91234567, 0, 0, "");
            recusa(emissor, "COM104", 11, 91234567, 0, 0, null);
        }
        try {
            // An unknown sender type fails with COM112.
            GerenciadorEmissorMensagemCelular.getInstanciaEmissorMensagemCelular("BCP", proxy);
            fail();
        } catch (ExcecaoParametroInvalido e) {
            assertEquals("COM112", e.getMessage());
        }
        // The record file never appears, so no rejected call reached the gateway.
        assertFalse(registroGateway.exists());
    }

    private static void recusa(EmissorMensagemCelular emissor, String codigo, int ddd, int fone, int dddRem, int foneRem,
            String mensagem) throws ExcecaoErroEnvioMensagemCelular {
        try {
            emissor.envia(ddd, fone, "Ana", dddRem, foneRem, null, mensagem);
            fail(emissor.getClass().getName() + " aceitou " + ddd + " " + fone + " " + dddRem + " " + foneRem);
        } catch (ExcecaoParametroInvalido e) {
            assertEquals(codigo, e.getMessage());
        }
    }
}
