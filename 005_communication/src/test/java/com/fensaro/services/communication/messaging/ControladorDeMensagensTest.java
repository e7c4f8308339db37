/*
 * Exercises the message controller across two nodes: node A in this JVM and node B in a child JVM
 * running NoRemoto. The tests share state and run in name order. t1 queues a message before
 * starting B, and t2 and t3 rely on B already running. Each node has its own port and directory,
 * and replies arrive through TratadoresTeste's static queues. finalizar closes B's input so it
 * shuts down, waits up to 10 seconds, and then stops A.
 */
package com.fensaro.services.communication.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.apoio.AuxTeste;
import com.fensaro.services.communication.apoio.MsgSemTratador;
import com.fensaro.services.communication.apoio.MsgTeste;
import com.fensaro.services.communication.apoio.MsgTesteIdent;
import com.fensaro.services.communication.apoio.NoRemoto;
import com.fensaro.services.communication.apoio.TratadoresTeste;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chamadas da biblioteca por meio do ControladorDeMensagens: este processo e' o no' A; o no' B
 * roda em um processo filho ({@link NoRemoto}) iniciado no primeiro teste.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControladorDeMensagensTest {

    private static ControladorDeMensagens controlador;
    private static AuxTeste.Processo noB;
    private static int portaB;
    private static File dirB;
    private static Servico svcB;

    @BeforeClass
    public static void iniciarNoA() throws Exception {
        File dir = AuxTeste.dirTemp("noA");
        ControladorDeMensagens.configurar(AuxTeste.config(AuxTeste.portaLivre(), dir));
        controlador = TratadoresTeste.iniciarNo();
        // B's port and directory are fixed now, but B starts only in t1, so its first message
        // finds no listener.
        portaB = AuxTeste.portaLivre();
        dirB = AuxTeste.dirTemp("noB");
        svcB = new Servico(new Host("127.0.0.1"), String.valueOf(portaB));
    }

    @AfterClass
    public static void finalizar() throws Exception {
        if (noB != null) {
            noB.fecharEntrada();
            noB.terminar(10000);
        }
        controlador.finalizar();
    }

    private static String esperarRecebida(long segundos) throws InterruptedException {
        return (String) TratadoresTeste.recebidas.poll(segundos, TimeUnit.SECONDS);
    }

    @Test
    public void t1_mensagemEnfileiradaEhReenviadaAteOParIniciar() throws Exception {
        // With the 1-second retry wait from AuxTeste.config, the test expects the message to still
        // be queued after 3 seconds, with no error reported.
        controlador.enviaMensagem(new MsgTeste("A1"), svcB);
        // B ainda nao existe: a mensagem continua na fila apos varias tentativas
        Thread.sleep(3000);
        assertEquals(1, ControladorDeMensagens.getTotalMensagensFilaSaida());
        assertTrue(TratadoresTeste.erros.isEmpty());

        // B gets the same kind of configuration with its own port and directory, passed as
        // arguments. Its output is the failure message if "PRONTO" does not appear within 20
        // seconds.
        noB = AuxTeste.iniciar(dirB, null, NoRemoto.class.getName(), AuxTeste.comoArgs(AuxTeste.config(portaB, dirB)));
        assertTrue(noB.saida(), noB.esperar("PRONTO", 20000));

        // B trata a mensagem e responde com outra mensagem assincrona para A
        assertEquals("RespA1", esperarRecebida(20));
        // An empty queue shows that the retried message was delivered and removed.
        assertEquals(0, ControladorDeMensagens.getTotalMensagensFilaSaida());
    }

    @Test
    public void t2_mensagemSincronaRecebeRespostaOuRecusa() throws Exception {
        Mensagem resp = controlador.enviaMensagemImediata(new MsgTeste("S1"), svcB);
        assertEquals("RespS1", ((MsgTeste) resp).getTexto());
        // Pelo host, o envio estatico vai ao servico local desse host: aqui, o proprio no' A
        resp = ControladorDeMensagens.enviaMensagemImediata(new MsgTeste("S2"), new Host("127.0.0.1"), "TCP/IP");
        assertEquals("RespS2", ((MsgTeste) resp).getTexto());

        try {
            // B registers no handler for MsgSemTratador, and the synchronous send must surface
            // that as ExcecaoErroEnvioMensagem.
            controlador.enviaMensagemImediata(new MsgSemTratador(), svcB);
            fail("B nao tem tratador para a mensagem");
        } catch (ExcecaoErroEnvioMensagem e) {
            // esperado
        }
    }

    @Test
    public void t3_mensagemPrioritariaEntregueDentroDoTempoDeVida() throws Exception {
        controlador.enviaMensagemPrioritaria(new MsgTeste("P1"), svcB, 60000L);
        assertEquals("RespP1", esperarRecebida(20));

        // 59999 is one below the 60000 accepted above, and 86400001 is one above a day in
        // milliseconds. Both must raise ExcecaoParametroInvalido.
        long[] invalidos = { 59999L, 86400001L };
        for (int i = 0; i < invalidos.length; i++) {
            try {
                controlador.enviaMensagemPrioritaria(new MsgTeste("P2"), svcB, invalidos[i]);
                fail("tempo de vida " + invalidos[i] + " aceito");
            } catch (ExcecaoParametroInvalido e) {
                // esperado
            }
        }
    }

    @Test
    public void t4_mensagensEnfileiradasPodemSerConsultadasERemovidas() throws Exception {
        // A free port with nothing listening, so messages to it stay queued.
        Servico ausente = new Servico(new Host("127.0.0.1"), String.valueOf(AuxTeste.portaLivre()));
        controlador.enviaMensagem(new MsgTesteIdent("k1"), ausente);
        controlador.enviaMensagem(new MsgTesteIdent("k2"), ausente);

        assertTrue(controlador.isMensagemNaFilaDeSaida(ausente, MsgTesteIdent.class, "k1"));
        assertTrue(controlador.isMensagemNaFilaDeSaida(ausente, MsgTesteIdent.class, "k2"));
        assertFalse(controlador.isMensagemNaFilaDeSaida(ausente, MsgTesteIdent.class, "k3"));
        // Exactly two, because t1's message has already left the queue.
        assertEquals(2, ControladorDeMensagens.getTotalMensagensFilaSaida());

        // Removing by destination and class drops both keys at once.
        controlador.removeMensagensSaida(ausente, MsgTesteIdent.class);
        assertFalse(controlador.isMensagemNaFilaDeSaida(ausente, MsgTesteIdent.class, "k1"));
        assertEquals(0, ControladorDeMensagens.getTotalMensagensFilaSaida());
    }

    @Test
    public void t5_daConexaoSoSaoLidasAsClassesDasMensagens() throws Exception {
        ByteArrayOutputStream fluxo = new ByteArrayOutputStream();
        // Both objects go into one stream. Reading accepts the message but must refuse the
        // java.io.File with InvalidClassException, so only message classes are deserialized.
        TransmissorDeMensagens.enviaObjetoSerializado(new MsgTeste("L1"), fluxo, true);
        TransmissorDeMensagens.enviaObjetoSerializado(new File("L1"), fluxo, true);
        InputStream entrada = new ByteArrayInputStream(fluxo.toByteArray());

        assertEquals("L1", ((MsgTeste) TransmissorDeMensagens.recebeObjetoSerializado(entrada)).getTexto());
        try {
            TransmissorDeMensagens.recebeObjetoSerializado(entrada);
            fail("java.io.File nao e' classe de mensagem");
        } catch (InvalidClassException e) {
            // esperado
        }
    }
}
