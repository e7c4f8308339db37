/*
 * Supports tests that run message nodes. It picks free ports, builds a node's Properties for a
 * port and directory, and writes them as a properties file. It also launches a class in a child
 * JVM that shares this JVM's classpath. Children are wrapped in Processo, whose daemon reader
 * accumulates the merged stdout and stderr. With it, tests wait for a marker such as "PRONTO",
 * write to standard input, close it to make the child finish, and wait for exit. comoArgs turns a
 * configuration into the "key=value" arguments that NoRemoto parses.
 */
package com.fensaro.services.communication.apoio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Apoio aos testes: portas livres, configuracao de um no' de mensagens e processos filhos
 * (JVM com o classpath dos testes e diretorio de trabalho proprio).
 */
public final class AuxTeste {

    private AuxTeste() {
    }

    /** Porta TCP livre no loopback. */
    public static int portaLivre() throws IOException {
        // Port 0 makes the system pick an unused port. The socket is closed before the caller
        // binds the port, so another process could take it in between.
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /** Diretorio novo sob target/testes (o diretorio de trabalho dos testes e' o do modulo). */
    public static File dirTemp(String prefixo) throws IOException {
        File base = new File("target", "testes");
        base.mkdirs();
        // createTempDirectory appends a unique suffix to the prefix, so each call yields a new
        // directory. The path is made absolute so it stays valid for a child started in another
        // working directory.
        return Files.createTempDirectory(base.toPath(), prefixo).toFile().getAbsoluteFile();
    }

    /** Configuracao de um no' na porta e no diretorio informados. */
    public static Properties config(int porta, File dir) {
        Properties p = new Properties();
        p.setProperty("tipoAcesso", "TCP/IP");
        p.setProperty("endHostLocal", "127.0.0.1");
        // The port number is also the local service identifier, which is why tests address a node
        // as new Servico(host, String.valueOf(port)).
        p.setProperty("identServicoLocal", String.valueOf(porta));
        p.setProperty("maxNumMsgEntrada", "50");
        p.setProperty("maxTentativasReenvio", "2");
        p.setProperty("esperaReenvio", "1000");
        p.setProperty("timeoutMsgAssincrona", "5000");
        p.setProperty("timeoutMsgSincrona", "10000");
        p.setProperty("formatoPadraoEnvio", "JavaObject");
        // Queues, file transfers and logs all go under dir, so each node keeps its files in its
        // own directory.
        p.setProperty("dirBaseFilasMsg", new File(dir, "messaging").getAbsolutePath());
        p.setProperty("dirBaseTransfArquivos", new File(dir, "filetransfer").getAbsolutePath());
        p.setProperty("tipoSaidaLog", "file");
        p.setProperty("dirBaseLog", new File(dir, "log").getAbsolutePath());
        return p;
    }

    /** Grava a configuracao como MessagingConstants.properties no diretorio informado. */
    public static void gravarConfig(Properties p, File dir) throws IOException {
        dir.mkdirs();
        OutputStream os = new FileOutputStream(new File(dir, "MessagingConstants.properties"));
        try {
            p.store(os, null);
        } finally {
            os.close();
        }
    }

    /** Processo filho cuja saida (stdout+stderr) e' acumulada. */
    public static final class Processo {
        private final Process processo;
        /**
         * Written by the reader thread and read by callers, so every access synchronizes on it.
         */
        private final StringBuffer saida = new StringBuffer();

        Processo(Process processo) {
            this.processo = processo;
            final InputStream in = processo.getInputStream();
            // Without this drain a child writing much output could block on a full pipe. As a
            // daemon thread it never keeps the test JVM alive, and a read error just ends it. Each
            // chunk is decoded with the platform charset.
            Thread t = new Thread() {
                public void run() {
                    byte[] b = new byte[4096];
                    int n;
                    try {
                        while ((n = in.read(b)) >= 0) {
                            synchronized (saida) {
                                saida.append(new String(b, 0, n));
                            }
                        }
                    } catch (IOException e) {
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }

        public String saida() {
            synchronized (saida) {
                return saida.toString();
            }
        }

        /** Espera o texto aparecer na saida; retorna false apos o tempo limite. */
        public boolean esperar(String texto, long timeout) throws InterruptedException {
            // Polls every 50 ms. The check after the loop catches text that arrived during the
            // last sleep, and with a timeout of 0 only that check runs.
            long limite = System.currentTimeMillis() + timeout;
            while (System.currentTimeMillis() < limite) {
                if (saida().indexOf(texto) >= 0) {
                    return true;
                }
                Thread.sleep(50);
            }
            return saida().indexOf(texto) >= 0;
        }

        public void escrever(String linhas) throws IOException {
            OutputStream os = processo.getOutputStream();
            os.write(linhas.getBytes());
            os.flush();
        }

        public void fecharEntrada() throws IOException {
            // End of input is the signal on which NoRemoto finalizes and exits.
            processo.getOutputStream().close();
        }

        /**
         * exitValue throws IllegalThreadStateException while the child runs, hence the 50 ms
         * polling. After the deadline the child is destroyed and false is returned.
         */
        public boolean terminar(long timeout) throws InterruptedException {
            long limite = System.currentTimeMillis() + timeout;
            while (System.currentTimeMillis() < limite) {
                try {
                    processo.exitValue();
                    return true;
                } catch (IllegalThreadStateException e) {
                    Thread.sleep(50);
                }
            }
            processo.destroy();
            return false;
        }
    }

    /**
     * Inicia a classe em uma nova JVM com o classpath dos testes, precedido de cpAntes (se houver),
     * no diretorio de trabalho informado.
     */
    public static Processo iniciar(File dirTrabalho, File cpAntes, String classe, String[] args) throws IOException {
        String cp = System.getProperty("java.class.path");
        if (cpAntes != null) {
            // Entries in cpAntes come first, so its classes win over same-named classes on the
            // test classpath.
            cp = cpAntes.getAbsolutePath() + File.pathSeparator + cp;
        }
        List cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath());
        cmd.add("-cp");
        cmd.add(cp);
        cmd.add(classe);
        for (int i = 0; args != null && i < args.length; i++) {
            cmd.add(args[i]);
        }
        dirTrabalho.mkdirs();
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(dirTrabalho);
        // Merging stderr into stdout lets the single reader in Processo capture both.
        pb.redirectErrorStream(true);
        return new Processo(pb.start());
    }

    /** Converte propriedades em argumentos "chave=valor" (para NoRemoto). */
    public static String[] comoArgs(Properties p) {
        // Properties iteration order is unspecified, which does not matter because each argument
        // sets one key on its own.
        List ret = new ArrayList();
        for (Iterator it = p.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            ret.add(e.getKey() + "=" + e.getValue());
        }
        return (String[]) ret.toArray(new String[ret.size()]);
    }
}
