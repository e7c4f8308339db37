/*
 * A static facade that prefixes each message with the calling thread's name and a medium date-time
 * stamp and sends it to the console, to a rolling log file, or both. iniciar() must run first,
 * because it normalizes the settings, creates the LogFileWriter and sets the output flags. Until
 * then every print call returns at once, since both flags start false. The printing methods
 * synchronize on the class, so a message's prefix, text and line ending are not interleaved with
 * those of other threads.
 */
package com.fensaro.services.communication.util.log;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Classe para log em console e arquivo.
 */
public final class Logger {

    public static String LINHA_SEP = "-------------------------------------------------------------------------------";
    private static boolean saidaConsoleHabilitada = false;
    private static boolean saidaArquivoHabilitada = false;
    private static String caminhoLog;
    private static String arquivoLog;
    private static long tamMaxLog;
    private static int qtdArqLog;
    private static LogFileWriter writer;
    private static DateFormat dateFormater;
    /**
     * Set once by iniciar(), and later calls are ignored, so the first configuration stays in
     * effect.
     */
    private static boolean iniciado = false;

    public static synchronized void iniciar(boolean saidaConsole,
            boolean saidaArquivo, String dirLog, String nomeBaseArq,
            long tamMax, int qtdMax) {
        if (iniciado)
            return;

        // A null or blank directory falls back to the current directory; the result is trimmed and
        // always ends with the separator.
        if ((dirLog == null) || ((dirLog = dirLog.trim()).equals(""))) {
            dirLog = "." + File.separator;
        }
        if (!dirLog.endsWith(File.separator))
            dirLog += File.separator;
        caminhoLog = dirLog;

        if ((nomeBaseArq == null) || ((nomeBaseArq = nomeBaseArq.trim()).equals(""))) {
            nomeBaseArq = "default";
        }
        arquivoLog = nomeBaseArq;

        // The size is given in kilobytes with a floor of 64, so 10 becomes 64 and reaches the
        // writer as 65536 bytes; together with the floor of one archive, this keeps rollover
        // active.
        if (tamMax < 64) {
            tamMax = 64;
        }
        tamMaxLog = tamMax;

        if (qtdMax < 1)
            qtdMax = 1;
        qtdArqLog = qtdMax;

        dateFormater = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.MEDIUM);
        dateFormater.setTimeZone(TimeZone.getDefault());

        if (saidaArquivo) {
            try {
                writer = new LogFileWriter(caminhoLog, arquivoLog,
                        tamMaxLog * 1024L, qtdArqLog);
            } catch (Exception ex) {
                System.out.println("Logger -> Erro iniciando writer do log!");
                System.out.println("Logger -> dir log = '" + caminhoLog + "'");
                System.out.println("Logger -> arq log = '" + arquivoLog + "'");
                System.out.println("Logger -> tam max log = " + tamMaxLog + " kB");
                System.out.println("Logger -> qtd arq log = " + qtdArqLog + "");
                System.out.println("Logger -> Saida em arquivo desabilitada!");
                System.out.println(ex);
                saidaArquivoHabilitada = false;
            }
        }

        saidaConsoleHabilitada = saidaConsole;
        // Recomputed after the attempt, so a writer that failed to open leaves file output off
        // even when it was requested.
        saidaArquivoHabilitada = saidaArquivo && (writer != null);

        iniciado = true;

        println("Logger::iniciar() -> saida console = " + saidaConsole);
        println("Logger::iniciar() -> saida arquivo = " + saidaArquivo);
        println("Logger::iniciar() -> dir log = '" + caminhoLog + "'");
        println("Logger::iniciar() -> arq log = '" + arquivoLog + "'");
        println("Logger::iniciar() -> tam max log = " + tamMaxLog + " kB");
        println("Logger::iniciar() -> qtd arq log = " + qtdArqLog + "");
    }

    private static final synchronized void print(final String texto, final boolean ln) {
        if (!saidaConsoleHabilitada && !saidaArquivoHabilitada)
            return;
        String dataFormatada = dateFormater.format(new java.util.Date());

        if (saidaConsoleHabilitada) {
            System.out.print(
                    "[" + Thread.currentThread().getName() +"] " +
                    "[" + dataFormatada + "] " + texto);
            if (ln) {
                System.out.println();
            }
        }

        // The writer checks the size only in println(), so a message printed with ln false never
        // triggers a rollover; the flush pushes partial lines to disk.
        if (saidaArquivoHabilitada && (writer != null)) {
            writer.print("[" + Thread.currentThread().getName() +"] "
                    + "[" + dataFormatada + "] " + texto);
            if (ln) {
                writer.println();
            }
            writer.flush();
        }
    }

    public static final synchronized void println(final String texto) {
        print(texto, true);
    }

    public static final synchronized void print(final String texto) {
        print(texto, false);
    }

    /**
     * Writes a prefix line and then the stack trace; unlike print, there is no explicit flush, so
     * the file output relies on the writer's autoflush on each println.
     */
    public static final synchronized void println(final Throwable excecao) {
        if (!saidaConsoleHabilitada && !saidaArquivoHabilitada) {
            return;
        }

        String dataFormatada = dateFormater.format(new java.util.Date());
        if (saidaConsoleHabilitada) {
            System.out.println("[" + Thread.currentThread().getName() +"] "
                               + "[" + dataFormatada + "]");
            excecao.printStackTrace();
        }
        if (saidaArquivoHabilitada && (writer != null)) {
            writer.println("[" + Thread.currentThread().getName() +"] "
                           + "[" + dataFormatada + "]");
            excecao.printStackTrace(writer);
        }
    }

    public static boolean isSaidaConsoleHabilitada() {
        return saidaConsoleHabilitada;
    }

    public static boolean isSaidaArquivoHabilitada() {
        return saidaArquivoHabilitada;
    }

    /**
     * Stops only the compression thread, while the writer and the output flags stay as they are,
     * so later file logging continues and a rollover leaves its temp file for the next start to
     * compress.
     */
    public static synchronized void finalizar() {
        if (writer != null) {
            writer.finalizar();
        }
    }
}
