/*
 * Checks the file-transfer client against a second node that runs as a child process. Class setup
 * configures and starts the local controller on a free port and temp directory, then launches the
 * remote node with its own port and directory. It waits for that node to print PRONTO and builds
 * the service address the tests connect to. Each test opens its own client session and checks
 * results by reading the remote base directory on disk, disconnecting in a finally block. One test
 * does a full round trip of commands, and the other checks that paths escaping either base are
 * refused while the session stays usable.
 */
package com.fensaro.services.communication.messaging.filetransfer.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.apoio.AuxTeste;
import com.fensaro.services.communication.apoio.NoRemoto;
import com.fensaro.services.communication.apoio.TratadoresTeste;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.filetransfer.ClienteTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.MonitorTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoCaminhoInvalido;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoComandoNegadoProvedor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transferencia de arquivos: o cliente de criarClienteTransfArquivos() (neste processo) opera no
 * diretorio base de um no' remoto (processo filho).
 */
public class ClienteTransfArquivosFTPTest {

    /**
     * Set up once for the whole class; both tests create their clients from it, and teardown
     * finalizes it.
     */
    private static ControladorDeMensagens controlador;
    private static AuxTeste.Processo noB;
    private static Servico svcB;
    /**
     * Upload sources are read from here and downloads land here, so names like orig.bin and
     * copia.bin resolve against it.
     */
    private static File baseLocal;
    /**
     * Assertions read this remote filetransfer directory straight from disk rather than trusting
     * the client's own listings.
     */
    private static File baseRemota;

    @BeforeClass
    public static void iniciar() throws Exception {
        File dirA = AuxTeste.dirTemp("ftpA");
        // Configuration is applied before iniciarNo, so the local node starts with this free port
        // and the ftpA directory.
        ControladorDeMensagens.configurar(AuxTeste.config(AuxTeste.portaLivre(), dirA));
        controlador = TratadoresTeste.iniciarNo();
        baseLocal = new File(dirA, "filetransfer");
        baseLocal.mkdirs();

        int portaB = AuxTeste.portaLivre();
        File dirB = AuxTeste.dirTemp("ftpB");
        baseRemota = new File(dirB, "filetransfer");
        // The remote node gets its configuration as command-line arguments, with a different port
        // and directory from the local node.
        noB = AuxTeste.iniciar(dirB, null, NoRemoto.class.getName(), AuxTeste.comoArgs(AuxTeste.config(portaB, dirB)));
        // Up to 20 s for the ready line; on timeout, the child's output becomes the failure
        // message.
        assertTrue(noB.saida(), noB.esperar("PRONTO", 20000));
        svcB = new Servico(new Host("127.0.0.1"), String.valueOf(portaB));
    }

    @AfterClass
    public static void finalizar() throws Exception {
        // The child's input is closed before up to 10 s are allowed for it to exit.
        noB.fecharEntrada();
        noB.terminar(10000);
        controlador.finalizar();
    }

    @Test
    public void operaArquivosNoDiretorioBaseRemoto() throws Exception {
        byte[] dados = new byte[50000];
        // Fixed seed 7 makes the 50000 bytes the same on every run.
        new Random(7).nextBytes(dados);
        File orig = new File(baseLocal, "orig.bin");
        Files.write(orig.toPath(), dados);
        // The fixed timestamp is compared later with the remote copy's lastModified, which shows
        // that upload carries the modification time across.
        orig.setLastModified(1500000000000L);

        // One-element array, so the anonymous monitor can write to it. It holds the last
        // bytesTransf reported, or -1 after an error, so a full upload leaves 50000.
        final long[] progresso = { 0 };
        MonitorTransfArquivos monitor = new MonitorTransfArquivos() {
            public void statusTransfArquivo(long idSessao, String arquivo, long bytesTransf, long tamanhoTotal) {
                progresso[0] = bytesTransf;
            }

            public void erroOcorridoTransfArquivo(long idSessao, String nomeArquivo) {
                progresso[0] = -1;
            }
        };

        ClienteTransfArquivos cliente = controlador.criarClienteTransfArquivos();
        cliente.connect(svcB);
        try {
            cliente.mkdir("dados");
            cliente.cd("dados");
            // The working directory is reported from the remote base as root, so after mkdir and
            // cd it reads /dados.
            assertEquals("/dados", cliente.getWorkingDir());

            cliente.upload("orig.bin", "a.bin", monitor);
            File remoto = new File(baseRemota, "dados/a.bin");
            assertArrayEquals(dados, Files.readAllBytes(remoto.toPath()));
            assertEquals(1500000000000L, remoto.lastModified());
            assertEquals(dados.length, progresso[0]);

            // A null spec lists the current directory, where a.bin is the only entry.
            assertEquals(Arrays.asList(new String[] { "a.bin" }), Arrays.asList(cliente.listNames(null)));
            InfoArq[] lista = cliente.list(null);
            assertEquals(1, lista.length);
            assertEquals("a.bin", lista[0].getNome());
            assertEquals(dados.length, lista[0].getTamanho());
            assertEquals(InfoArq.TIPO_ARQUIVO, lista[0].getTipo());
            assertEquals(dados.length, cliente.size("a.bin"));

            // A null monitor is accepted; the copy is checked byte for byte against the original
            // data.
            cliente.download("a.bin", "copia.bin", null);
            assertArrayEquals(dados, Files.readAllBytes(new File(baseLocal, "copia.bin").toPath()));

            cliente.rename("a.bin", "b.bin");
            assertFalse(remoto.exists());
            assertTrue(new File(baseRemota, "dados/b.bin").isFile());
            cliente.delete("b.bin");
            cliente.cdup();
            assertEquals("/", cliente.getWorkingDir());
            // After cdup the root listing is searched for dados. If the entry is missing,
            // tipoDados stays -1 and the directory-type assertion fails.
            InfoArq[] raiz = cliente.list(null);
            int tipoDados = -1;
            for (int i = 0; i < raiz.length; i++) {
                if (raiz[i].getNome().equals("dados")) {
                    tipoDados = raiz[i].getTipo();
                }
            }
            assertEquals(InfoArq.TIPO_DIRETORIO, tipoDados);
            // rmdir comes after delete because dados must be empty by then.
            cliente.rmdir("dados");
            assertFalse(new File(baseRemota, "dados").exists());
        } finally {
            // Disconnecting in finally keeps a failed assertion from leaving the remote session
            // open.
            cliente.disconnect();
        }
    }

    @Test
    public void recusaCaminhosForaDoDiretorioBase() throws Exception {
        Files.write(new File(baseLocal, "x.txt").toPath(), "x".getBytes());
        ClienteTransfArquivos cliente = controlador.criarClienteTransfArquivos();
        cliente.connect(svcB);
        try {
            // Both a relative and a root-anchored form climb above the remote base. Each must be
            // refused by the provider with message COM123 and reply code 550.
            String[] foraRemoto = { "../fora.txt", "/../fora.txt" };
            for (int i = 0; i < foraRemoto.length; i++) {
                try {
                    cliente.upload("x.txt", foraRemoto[i], null);
                    fail("upload para " + foraRemoto[i] + " aceito");
                } catch (ExcecaoComandoNegadoProvedor e) {
                    assertEquals("COM123", e.getMessage());
                    assertEquals(550, e.getErroProvedor());
                }
            }
            assertFalse(new File(baseRemota.getParentFile(), "fora.txt").exists());
            try {
                // The session starts at the base root "/", so CDUP would leave the base and gets
                // 550.
                cliente.cdup();
                fail("CDUP acima da raiz aceito");
            } catch (ExcecaoComandoNegadoProvedor e) {
                assertEquals(550, e.getErroProvedor());
            }
            try {
                // A local source outside baseLocal fails with a different exception,
                // ExcecaoCaminhoInvalido (COM073), which carries no provider reply code.
                cliente.upload("../fora.txt", "y.txt", null);
                fail("origem local fora da base aceita");
            } catch (ExcecaoCaminhoInvalido e) {
                assertEquals("COM073", e.getMessage());
            }
            // a sessao continua utilizavel apos as recusas
            cliente.upload("x.txt", "x.txt", null);
            assertTrue(new File(baseRemota, "x.txt").isFile());
        } finally {
            cliente.disconnect();
        }
    }
}
